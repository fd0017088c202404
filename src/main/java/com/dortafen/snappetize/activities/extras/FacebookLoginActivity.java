/*
 * Signs a user in through the Facebook login button, trades the Facebook access token for a
 * Firebase sign-in, then reads or creates the user's record under users/<uid> before finishing
 * with RESULT_OK. A successful login first runs a Graph "me" request. Only a profile with a
 * non-empty email goes on to handleFacebookAccessToken and then checkUserInDatabase. The first and
 * last names from that response are held in fields until the Firebase user exists and are then
 * copied into the SnapUser. An auth state listener registered in onCreate also sends an already
 * signed-in user to checkUserInDatabase. onActivityResult must forward to the CallbackManager, or
 * the login button's callbacks never run.
 */
package com.dortafen.snappetize.activities.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.SnappetizeApp;
import com.dortafen.snappetize.datamodels.SnapUser;
import com.dortafen.snappetize.utils.UiUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginActivity extends AppCompatActivity
{
    /* Global Variables */
    private Context mContext;
    /**
     * Names from the latest Graph response. They are null before any response and reset to "" when
     * each response arrives, and they are copied into the SnapUser once Firebase sign-in
     * completes.
     */
    private String userFirstName;
    private String userLastName;
    private DatabaseReference mDatabase;

    /**
     * Firebase auth singleton shared by the listener, the credential sign-in and the callbacks
     * that read getCurrentUser.
     */
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener firebaseAuthListener;

    /* Global UI Variables */
    private CallbackManager callbackManager;
    /**
     * The progress bar and this button are hidden or disabled while work runs, and each failure
     * path restores them.
     */
    private LoginButton facebookLoginButton;
    private TextView textViewNotInterestedInFacebook;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_login);
        mContext = this;

        // Views and the CallbackManager are set up first, so any callback started by
        // initializeFirebaseThings finds progressBar and facebookLoginButton assigned.
        bindUi();
        initializeFirebaseThings();
    }

    private void initializeFirebaseThings()
    {
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();

        // Firebase calls an auth state listener with the current state when it is added. If a user
        // is already signed in, this skips the Facebook flow and goes straight to the database
        // check, with the name fields still null.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
            {
                if (firebaseAuth.getCurrentUser() != null)
                {
                    FirebaseUser user = firebaseAuth.getCurrentUser();

                    SnappetizeApp.getInstance().setFirebaseUser(user);
                    SnapUser snapUser = new SnapUser(user);
                    snapUser.setFirstName(userFirstName);
                    snapUser.setLastName(userLastName);

                    checkUserInDatabase(snapUser);
                }

                // The listener removes itself after its first call, whether or not a user was
                // found. Later sign-ins are handled only by handleFacebookAccessToken.
                firebaseAuth.removeAuthStateListener(firebaseAuthListener);
            }
        };

        firebaseAuth.addAuthStateListener(firebaseAuthListener);
    }

    private void bindUi()
    {
        facebookLoginButton = findViewById(R.id.fb_login_button);
        progressBar = findViewById(R.id.progressBar);
        setUpLoginViaFb();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Gives the caller RESULT_CANCELED when the user backs out of login.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager is created during onCreate. Forwarding the result here is what delivers
        // onSuccess, onCancel or onError below. A RuntimeException from the SDK becomes a toast
        // instead of ending the activity.
        if (callbackManager != null)
        {
            try
            {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                Toast.makeText(mContext, "Sorry an error has occurred, try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setUpLoginViaFb()
    {
        callbackManager = CallbackManager.Factory.create();
        // The email permission is requested because the Graph callback will not continue to
        // sign-in without an email.
        facebookLoginButton.setPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(final LoginResult loginResult)
            {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The callback runs when the profile response arrives, after onSuccess has
                // returned.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        // Clearing both names first keeps names from an earlier attempt out of
                        // this attempt's SnapUser.
                        userFirstName = "";
                        userLastName = "";

                        // On a Graph error the spinner is hidden and the button enabled again, so
                        // the user can retry, and the error text is shown.
                        if (response.getError() != null)
                        {
                            final String errorMessage = response.getError().toString();
                            ((Activity) mContext).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    facebookLoginButton.setEnabled(true);
                                    UiUtils.makeToast(mContext, errorMessage);
                                }
                            });
                        }
                        else
                        {
                            try
                            {
                                // optString gives "" when the profile has no email, for example
                                // when the email permission was declined. That "" takes the
                                // permission-toast branch below.
                                String email = object.optString("email", "");
                                // Throws if the profile has no id
                                object.getString("id");
                                // Missing name fields become "" rather than null.
                                userFirstName = object.optString("first_name", "");
                                userLastName = object.optString("last_name", "");

                                // For example, a profile with an id and a first_name but no email
                                // stops here with the permission toast, and no Firebase sign-in is
                                // attempted.
                                if (email.length() > 0)
                                {
                                    progressBar.setVisibility(View.VISIBLE);
                                    handleFacebookAccessToken(accessToken);
                                }
                                else
                                {
                                    ((Activity) mContext).runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            progressBar.setVisibility(View.GONE);
                                            facebookLoginButton.setEnabled(true);
                                            UiUtils.makeToast(mContext, "Permission to read your Email Address is required");
                                        }
                                    });
                                }
                            }
                            catch (JSONException e)
                            {
                                // Only getString("id") can throw here. The UI is restored without
                                // a message.
                                e.printStackTrace();
                                ((Activity) mContext).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        progressBar.setVisibility(View.GONE);
                                        facebookLoginButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // The first_name, last_name and email fields read in the callback are requested
                // explicitly here.
                parameters.putString("fields", "id,name,first_name, last_name,email");
                request.setParameters(parameters);
                // executeAsync returns at once, so the sign-in steps all happen inside the
                // callback.
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                // Cancelling the Facebook dialog leaves the user signed out and lets them tap the
                // button again.
                progressBar.setVisibility(View.GONE);
                facebookLoginButton.setEnabled(true);
                UiUtils.makeToast(mContext, "Facebook Login Cancelled");
            }

            @Override
            public void onError(FacebookException exception)
            {
                progressBar.setVisibility(View.GONE);
                facebookLoginButton.setEnabled(true);
                UiUtils.makeToast(mContext, "Facebook Server Error");
            }
        });
    }

    private void handleFacebookAccessToken(AccessToken token)
    {
        // The button stays hidden during the Firebase sign-in. The failure branch and a failed
        // database read show it again.
        facebookLoginButton.setVisibility(View.GONE);
        // The Facebook token string becomes a Firebase credential, so Firebase signs in the same
        // account.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        // The user is stored in SnappetizeApp before checkUserInDatabase runs,
                        // because that method reads the uid from the stored user and not from the
                        // SnapUser.
                        if (task.isSuccessful())
                        {
                            FirebaseUser user = firebaseAuth.getCurrentUser();

                            SnappetizeApp.getInstance().setFirebaseUser(user);
                            SnapUser snapUser = new SnapUser(user);
                            snapUser.setFirstName(userFirstName);
                            snapUser.setLastName(userLastName);

                            checkUserInDatabase(snapUser);
                        }
                        else
                        {
                            UiUtils.makeToast(mContext, "Authentication failed.");
                            // Clearing the stored user on failure leaves no half-signed-in user
                            // for other screens.
                            SnappetizeApp.getInstance().setFirebaseUser(null);
                            ((Activity) mContext).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    facebookLoginButton.setVisibility(View.VISIBLE);
                                    facebookLoginButton.setEnabled(true);
                                }
                            });
                        }
                    }
                });
    }

    private void checkUserInDatabase(final SnapUser snapUser)
    {
        // A single read of users/<uid>. Both callers set the app's Firebase user first, so
        // getFirebaseUser is non-null here.
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                    {
                        // A node that exists with a value counts as a returning user. Anything
                        // else gets a new record.
                        if (dataSnapshot.exists() && dataSnapshot.getValue() != null)
                        {
                            // User is in database, sync the marketing topic with the stored setting
                            if (dataSnapshot.hasChild("has_push_notif"))
                            {
                                Boolean has_push_notif = (Boolean) dataSnapshot.child("has_push_notif").getValue();

                                // The stored setting decides this device's "marketing" topic
                                // subscription: true subscribes, false unsubscribes. A record
                                // without the key is handled as off by the else branch.
                                if (has_push_notif)
                                {
                                    FirebaseMessaging.getInstance().subscribeToTopic("marketing");
                                }
                                else
                                {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("marketing");
                                }
                            }
                            else
                            {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic("marketing");
                            }


                            ((Activity) mContext).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressBar.setVisibility(View.GONE);
                                    facebookLoginButton.setEnabled(true);

                                }
                            });
                            // The result is set before finish, so the caller sees RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        }
                        else
                        {
                            // Create new user here
                            writeUserToDatabase(snapUser);
                            // setValue runs asynchronously, so the activity finishes without
                            // waiting for the new record to be written.
                            setResult(RESULT_OK);
                            finish();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError)
                    {
                        // The read failed, so the login button comes back for another try.
                        UiUtils.makeToast(mContext, databaseError.getMessage());
                        // Unlike the success paths, the activity stays open here.
                        progressBar.setVisibility(View.GONE);
                        facebookLoginButton.setVisibility(View.VISIBLE);
                        facebookLoginButton.setEnabled(true);
                    }
                });
    }

    /**
     * Replaces the whole users/<uid> node with the map from toMapUser. It is called only when
     * checkUserInDatabase found no record there.
     */
    private void writeUserToDatabase(SnapUser snapUser)
    {
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .setValue(snapUser.toMapUser());
    }
}
