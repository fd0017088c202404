/*
 * Runs the landing screen that puts a privacy-policy checkbox in front of the app and then lets
 * the user either continue without an account or sign in through Facebook. Once the policy is
 * accepted, initializeFirebaseThings registers a one-shot auth listener that either resumes an
 * existing Firebase session or reveals the sign-in buttons. A Facebook login passes its access
 * token to Firebase sign-in. That path and the resumed-session path both end in
 * checkUserInDatabase, which creates the users record on first sign-in and otherwise syncs the
 * marketing topic subscription. Install and registration events go to an app tracker, and the name
 * fields and the Firebase user stored on the application object carry state between these
 * asynchronous steps.
 */
package com.dortafen.snappetize.activities.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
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
import com.dortafen.snappetize.activities.IntroActivity;
import com.dortafen.snappetize.datamodels.SnapUser;
import com.dortafen.snappetize.samples.SampleCameraActivityTwo;
import com.dortafen.snappetize.utils.CustomChromeTabUtils;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;
import com.pelrilix.sdk.tracker.OptimiseAppTracker;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks from Facebook, Firebase Auth and Realtime Database all update the views below, so
 * every handler restores the progress bar and the Facebook button itself when its branch ends.
 */
public class NewLandingPageActivity extends AppCompatActivity {

    /**
     * buttonLoading is a placeholder that the signed-out branch of the auth listener swaps for the
     * real choice buttons.
     */
    private Button buttonContinue, buttonLearnMore, buttonContinueWithoutLoggingIn, buttonLoading;
    private LoginButton buttonConnectFacebook;
    private ProgressBar progressBar;
    private TextView textViewPrivacyPolicy;
    private AppCompatCheckBox checkBoxPrivacyPolicy;
    private LinearLayout layoutPrivacyPolicy, layoutButtons;

    /**
     * Holds the activity itself, so the casts to Activity in the async callbacks always succeed
     * and can reach runOnUiThread.
     */
    private Context mContext;

    //FIREBASE things
    private DatabaseReference mDatabase; //for the users
    private FirebaseAuth firebaseAuth; //for the auth
    private FirebaseAuth.AuthStateListener firebaseAuthListener; // detects if they already logged in

    private CallbackManager callbackManager; //for the facebook callback
    /**
     * Filled from the Graph response in loginViaFb and copied into the SnapUser that is checked
     * against the database; they stay null unless a login in this activity instance has set them.
     */
    private String userFirstName, userLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_landing_page);
        mContext = this;

        //bind our views
        bindUi();

        //set up the privacy policy
        setUpPrivacyPolicyLink();

        //bind buttons
        bindButtonListeners();

        // initialize FB if the users OK'd the privacy policy
        if (SharedPreferenceUtils.getHasCheckedPrivacyPolicy(mContext)) {
            // Without a stored acceptance, mDatabase, firebaseAuth and the listener stay null
            // until the Continue button calls initializeFirebaseThings.
            initializeFirebaseThings();
        }
    }

    // start tracking on start
    @Override
    protected void onStart() {
        // onStart runs every time the activity becomes visible, so the install event is sent on
        // each start, not once per install.
        super.onStart();

        //track install
        runInstallTracking();
    }

    //run the install tracking through OpTimize
    private void runInstallTracking() {
        // The advertising-ID lookup blocks on Google Play services, so it runs on a fresh thread
        // and never holds up the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {

                try {
                    // Any failure here skips trackInstall, because the catch blocks only print the
                    // stack trace and the event is sent only after the ID is obtained.
                    String strGoogleAdvertisingID = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
                    Log.e("TAG", "Google Advertising: " + strGoogleAdvertisingID);
                    OptimiseAppTracker.getInstance().trackInstall(
                            null,
                            36350,
                            "Install", // Pass install as event type
                            "",
                            "",
                            "",
                            "",
                            strGoogleAdvertisingID,    // Google Advertising ID key
                            "NO",
                            NewLandingPageActivity.this);
                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Recoverable error connecting to Google Play services.
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    //run registration tracking
    private void runRegistrationTracking() {
        // Called on the database callback's thread right after a new users record is written, so
        // it fires once per account created in this flow.
        OptimiseAppTracker.getInstance().trackEvent(
                null,
                36411,
                "Registration",
                "", "", "", "", "",
                "PHP",
                mContext);
    }

    //initialize FB stuff
    private void initializeFirebaseThings() {
        // initialize firebase connections
        mDatabase = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        // Firebase calls an auth-state listener once with the current state as soon as it is
        // added, so this handler decides the screen's starting layout.
        firebaseAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {

                // A cached session skips Facebook entirely and goes straight to the database
                // check, with the user saved on the application object first because
                // checkUserInDatabase reads its uid from there.
                if (firebaseAuth.getCurrentUser() != null) {
                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    //save the current FB user
                    SnappetizeApp.getInstance().setFirebaseUser(firebaseUser);

                    //check if they exists in the database
                    SnapUser user = new SnapUser(firebaseUser);
                    user.setFirstName(userFirstName);
                    user.setLastName(userLastName);
                    checkUserInDatabase(user);
                } else {
                    // user is signed out
                    if (SharedPreferenceUtils.getHasCheckedPrivacyPolicy(mContext)) {
                        layoutPrivacyPolicy.setVisibility(View.GONE);
                        layoutButtons.setVisibility(View.VISIBLE);
                        buttonLoading.setVisibility(View.GONE);
                        buttonContinueWithoutLoggingIn.setVisibility(View.VISIBLE);
                        buttonConnectFacebook.setVisibility(View.VISIBLE);
                    } else {
                        layoutPrivacyPolicy.setVisibility(View.VISIBLE);
                        layoutButtons.setVisibility(View.GONE);
                    }
                }
                //remove the listener
                firebaseAuth.removeAuthStateListener(firebaseAuthListener);

            }
        };
        //set the auth state listener
        firebaseAuth.addAuthStateListener(firebaseAuthListener);
    }

    // bind the ui views
    private void bindUi() {
        // Every view used by the listeners and callbacks is looked up here, so bindUi must run
        // before bindButtonListeners and setUpPrivacyPolicyLink.
        textViewPrivacyPolicy = findViewById(R.id.textview_privacy_policy);
        buttonContinue = findViewById(R.id.button_privacy_policy);
        layoutPrivacyPolicy = findViewById(R.id.layout_privacy_policy);
        layoutButtons = findViewById(R.id.layout_buttons);
        buttonLearnMore = findViewById(R.id.button_learn_more);
        buttonContinueWithoutLoggingIn = findViewById(R.id.button_continue_without_facebook);
        buttonConnectFacebook = findViewById(R.id.button_connect_to_facebook);
        progressBar = findViewById(R.id.progressBar);
        buttonLoading = findViewById(R.id.button_loading);
        checkBoxPrivacyPolicy = findViewById(R.id.checkbox_privacy_policy);
    }


    // bind the various buttons
    private void bindButtonListeners() {
        // The checkbox saves its state as soon as it changes. On the next onCreate a ticked box
        // counts as acceptance even if Continue was never pressed.
        checkBoxPrivacyPolicy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferenceUtils.setHasCheckedPrivacyPolicy(mContext, isChecked);
            }
        });

        buttonLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Users who have seen onboarding go straight to the camera screen; first-time
                // users are sent to the intro screens.
                if (SharedPreferenceUtils.getHasSeenOnboarding(mContext)) {
                    NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
                } else {
                    NavigationUtils.startNextActivity(mContext, IntroActivity.class);
                }
            }
        });

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue reads the live checkbox, not the stored flag. Each accepted press calls
                // initializeFirebaseThings, which registers a fresh one-shot auth listener.
                if (checkBoxPrivacyPolicy.isChecked()) {
                    layoutPrivacyPolicy.setVisibility(View.GONE);
                    layoutButtons.setVisibility(View.VISIBLE);
                    initializeFirebaseThings();
                } else {
                    Toast.makeText(mContext, "Please make sure to read the privacy policy", Toast.LENGTH_SHORT).show();
                }
            }
        });

        buttonContinueWithoutLoggingIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Skips sign-in entirely. When onboarding has not been seen, it hides both sign-in
                // choices and reveals Learn More, which leads to the intro.
                if (SharedPreferenceUtils.getHasSeenOnboarding(mContext)) {
                    NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
                } else {
                    buttonLearnMore.setVisibility(View.VISIBLE);
                    buttonContinueWithoutLoggingIn.setVisibility(View.GONE);
                    buttonConnectFacebook.setVisibility(View.GONE);
                }
            }
        });

        buttonConnectFacebook.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                loginViaFb();
            }
        });
    }

    // register the click listeners on terms and conditions + Privacy Policy
    private void setUpPrivacyPolicyLink() {
        // The policy text is a format string that receives both labels, and each label is then
        // located inside the result to place its link.
        String labelTermsAndCondition = getString(R.string.label_terms_and_conditions);
        String termsOfUse = "Terms of Use";
        String privacyPolicyString = getString(R.string.label_privacy_policy,labelTermsAndCondition,termsOfUse);
        // create spannable + initialize textview
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(privacyPolicyString);

        //Set the on click listener
        ClickableSpan myClickableSpan = new ClickableSpan() {

            @Override
            public void onClick(@NonNull View view) {
                CustomChromeTabUtils customChromeTabUtils = new CustomChromeTabUtils(mContext);
                customChromeTabUtils.startCustomTab( "https://app.example/about/privacy-policy/");
            }
        };

        // set both the click listeners and color
        int indexTermsAndService = privacyPolicyString.indexOf(labelTermsAndCondition);
        // The span covers the first occurrence of the label, with an exclusive end. For example, a
        // label of 20 characters starting at index 10 gives the range 10 to 30. The formatted text
        // must contain the label for these indexes to be usable.
        int indexToEnd = privacyPolicyString.indexOf(labelTermsAndCondition) + labelTermsAndCondition.length();
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorAccent));
        spannableStringBuilder.setSpan(myClickableSpan, indexTermsAndService, indexToEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(foregroundColorSpan, indexTermsAndService, indexToEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // set the span for the terms of use
        int indexTermsOfUse = privacyPolicyString.indexOf(termsOfUse);
        // The Terms of Use label is 12 characters, so a match at index 40 yields the range 40 to
        // 52.
        int indexToEndTermsOfUse = privacyPolicyString.indexOf(termsOfUse) + termsOfUse.length();
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                CustomChromeTabUtils customChromeTabUtils = new CustomChromeTabUtils(mContext);
                customChromeTabUtils.startCustomTab("https://app.example/about/terms-condition/");
            }
        };
        spannableStringBuilder.setSpan(clickableSpan2, indexTermsOfUse, indexToEndTermsOfUse, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // a span object can only be attached once, so the second range needs its own color span
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorAccent)), indexTermsOfUse, indexToEndTermsOfUse, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set the text + make the link clickable
        textViewPrivacyPolicy.setText(spannableStringBuilder);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
        // transparent highlight stops the tapped range from showing a coloured background.
        textViewPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        textViewPrivacyPolicy.setHighlightColor(Color.TRANSPARENT);
    }

    // call back after the FB login
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login results are forwarded to the Facebook SDK only after loginViaFb has created a
        // callbackManager. Any runtime failure inside the SDK is turned into a toast instead of
        // crashing the activity.
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager!=null){
            try{
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (RuntimeException ex){
                ex.printStackTrace();
                Toast.makeText(mContext, "Sorry an error has occurred, try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loginViaFb() {

        // Shows progress and disables the button so a second tap cannot start a parallel login.
        // The names are also cleared so values from an earlier attempt are not reused.
        progressBar.setVisibility(View.VISIBLE);
        buttonConnectFacebook.setEnabled(false);
        userFirstName = "";
        userLastName = "";
        // initialize login credentials
        callbackManager = CallbackManager.Factory.create();
        buttonConnectFacebook.setPermissions(Arrays.asList("public_profile", "email"));
        buttonConnectFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // On success, a Graph request fetches the profile before Firebase is involved, so
                // the email check runs first and can stop the sign-in.
                final AccessToken accessToken = loginResult.getAccessToken();
                // get the email
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                        // check if the login was successful
                        if (graphResponse.getError() != null) {
                            final String error = graphResponse.getError().toString();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    buttonConnectFacebook.setEnabled(true);
                                    UiUtils.makeToast(mContext, error);
                                }
                            });
                        } else {
                            //Login successful, now get user's name and email
                            try {
                                // get the basic details
                                String userEmail = user.optString("email", "");
                                user.getString("id");
                                userFirstName = user.optString("first_name", "");
                                userLastName = user.optString("last_name", "");

                                // optString returns the empty default when no email field comes
                                // back, which happens when email permission was refused. Only a
                                // non-empty email continues to Firebase sign-in.
                                if (userEmail.length() > 0) {
                                    handleFacebookAccessToken(accessToken);
                                } else {
                                    // email not found
                                    ((Activity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            buttonConnectFacebook.setEnabled(true);
                                            UiUtils.makeToast(mContext, "Permission to read your Email Address is required");
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A JSON failure restores the controls but shows no message,
                                // unlike the other failure branches.
                                e.printStackTrace();
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        buttonConnectFacebook.setEnabled(true);
                                    }
                                });
                            }
                        }
                    }
                });
                // The fields parameter tells the Graph API which profile values to return,
                // including the email and both name parts read above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,first_name, last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }


            @Override
            public void onCancel() {
                progressBar.setVisibility(View.GONE);
                buttonConnectFacebook.setEnabled(true);
                UiUtils.makeToast(mContext, "Facebook Login Cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                progressBar.setVisibility(View.GONE);
                buttonConnectFacebook.setEnabled(true);
                Log.e("TAG", "Error is: ", error);
                UiUtils.makeToast(mContext, "Facebook Server Error");
            }
        });
    }

    private void handleFacebookAccessToken(AccessToken token) {
        // Turns the Facebook access token into a Firebase credential, so the Firebase account is
        // tied to the Facebook identity.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On success the Firebase user is stored on the application object before
                        // checkUserInDatabase runs, because that method reads the uid from there.
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = firebaseAuth.getCurrentUser();
                            // save the current FB user
                            SnappetizeApp.getInstance().setFirebaseUser(user);

                            // check if the user exists / write to database
                            SnapUser snapUser = new SnapUser(user);
                            snapUser.setFirstName(userFirstName);
                            snapUser.setLastName(userLastName);
                            checkUserInDatabase(snapUser);

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.d("Snap", "signInWithCredential:failure", task.getException());
                            // On failure the stored user is cleared to null and the controls are
                            // restored on the UI thread.
                            UiUtils.makeToast(mContext, "Authentication failed.");
                            // update UI + reset button state
                            SnappetizeApp.getInstance().setFirebaseUser(null);
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                    buttonConnectFacebook.setEnabled(true);
                                }
                            });
                        }
                    }
                });
    }

    // check if user has already logged in
    private void checkUserInDatabase(final SnapUser snapUser) {
        // Reads users/uid once and does not keep listening. The uid comes from the Firebase user
        // that both callers store just before calling.
        mDatabase.child("users").child(SnappetizeApp.getInstance().getFirebaseUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing or null node means a first sign-in. The record is written, the
                // registration event is sent, and then onboarding decides between the camera
                // screen and revealing Learn More.
                if (!dataSnapshot.exists() || dataSnapshot.getValue() == null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            buttonConnectFacebook.setEnabled(true);
                        }
                    });
                    writeUserToDatabase(snapUser);
                    // Registration tracking is sent only on this branch, for a new account.
                    runRegistrationTracking();
                    if (SharedPreferenceUtils.getHasSeenOnboarding(mContext)) {
                        NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
                    } else {
                        buttonLearnMore.setVisibility(View.VISIBLE);
                        buttonContinueWithoutLoggingIn.setVisibility(View.GONE);
                        buttonConnectFacebook.setVisibility(View.GONE);
                    }
                } else {
                    // An existing account with has_push_notif true subscribes to the marketing
                    // topic; a false or absent flag unsubscribes.
                    if (dataSnapshot.hasChild("has_push_notif")) {
                        boolean has_push_notif = (boolean) dataSnapshot.child("has_push_notif").getValue();
                        if (has_push_notif) {
                            FirebaseMessaging.getInstance().subscribeToTopic("marketing");
                        } else {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic("marketing");
                        }
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("marketing");
                    }

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            buttonConnectFacebook.setEnabled(true);
                        }
                    });

                    // has an account, check onboarding
                    if (SharedPreferenceUtils.getHasSeenOnboarding(mContext)) {
                        NavigationUtils.startNextActivity(mContext, SampleCameraActivityTwo.class);
                    } else {
                        buttonLearnMore.setVisibility(View.VISIBLE);
                        buttonContinueWithoutLoggingIn.setVisibility(View.GONE);
                        buttonConnectFacebook.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read shows the database message and puts the button and progress bar
                // back, leaving the user on this screen.
                UiUtils.makeToast(mContext, databaseError.getMessage());
                progressBar.setVisibility(View.GONE);
                buttonConnectFacebook.setEnabled(true);
            }
        });
    }

    // try writing the user to databases
    private void writeUserToDatabase(SnapUser snapUser) {
        // setValue replaces the whole users/uid node with the map from toMapUser, and the write is
        // not awaited before checkUserInDatabase carries on.
        mDatabase.child("users").child(SnappetizeApp.getInstance().getFirebaseUser().getUid()).setValue(snapUser.toMapUser());
    }
}
