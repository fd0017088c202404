/*
 * Shows and edits the signed-in user's email, SMS and push notification settings, stored as
 * booleans under users/<uid>. On creation it reads the record once and sets each switch whose key
 * exists. Every switch change writes its boolean back, and the push switch also subscribes to or
 * unsubscribes from the "marketing" messaging topic. The listeners are attached before the read,
 * so setting a switch to a stored value it did not already show fires its listener. That listener
 * writes the same value back, and for push it repeats the topic change.
 */
package com.dortafen.snappetize.activities.help;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.SnappetizeApp;
import com.dortafen.snappetize.utils.UiUtils;

public class NotificationsActivity extends AppCompatActivity
{
    /* Global Variables */
    private Context mContext;
    /**
     * Root reference. Every read and write below goes under users/<uid>.
     */
    private DatabaseReference mDatabase;

    /* UI Variables */
    private SwitchCompat switchCompatEmail;
    private SwitchCompat switchCompatSmS;
    private SwitchCompat switchCompatPush;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mContext = this;
        mDatabase = FirebaseDatabase.getInstance().getReference();
        UiUtils.setUpToolbar(mContext, "Notifications", R.drawable.ic_help, findViewById(R.id.layout_main));
        bindUi();

        // Without a stored user no read happens, the switches keep their layout state, and the
        // write methods return without writing.
        if (SnappetizeApp.getInstance().getFirebaseUser() != null)
        {
            checkUserInDatabase();
        }
    }

    private void checkUserInDatabase()
    {
        // A single read, so edits made elsewhere while the screen is open are not reflected.
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot)
                    {
                        // A missing record leaves all three switches as the layout set them.
                        if (dataSnapshot.exists() && dataSnapshot.getValue() != null)
                        {
                            // User is in database, show the stored settings
                            if (dataSnapshot.hasChild("has_push_notif"))
                            {
                                // Each key is applied only when present, so an absent key leaves
                                // its switch unchanged instead of forcing it off.
                                final boolean has_push_notif = (Boolean) dataSnapshot.child("has_push_notif").getValue();
                                ((Activity) mContext).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Switch state is changed on the UI thread.
                                        switchCompatPush.setChecked(has_push_notif);
                                    }
                                });
                            }

                            if (dataSnapshot.hasChild("has_email_notif"))
                            {
                                // Same pattern as the push setting, for the email switch.
                                final boolean has_email_notif = (Boolean) dataSnapshot.child("has_email_notif").getValue();
                                ((Activity) mContext).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        switchCompatEmail.setChecked(has_email_notif);
                                    }
                                });
                            }

                            if (dataSnapshot.hasChild("has_sms_notif"))
                            {
                                // Same pattern again, for the SMS switch.
                                final boolean has_sms_notif = (Boolean) dataSnapshot.child("has_sms_notif").getValue();
                                ((Activity) mContext).runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        switchCompatSmS.setChecked(has_sms_notif);
                                    }
                                });
                            }
                        }
                    }

                    // A failed read leaves the switches unchanged and shows nothing.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError)
                    {

                    }
                });
    }

    private void bindUi()
    {
        switchCompatEmail = findViewById(R.id.switch_email_notif);
        switchCompatPush = findViewById(R.id.switch_push_notif);
        switchCompatSmS = findViewById(R.id.switch_sms_notif);

        // Attached in bindUi, which runs before checkUserInDatabase, so stored values applied
        // later also pass through these listeners.
        switchCompatEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                writeUserEmailNotif(isChecked);
            }
        });

        switchCompatSmS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                writeUserSMSNotif(isChecked);
            }
        });

        switchCompatPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The topic subscription applies to this device and changes before the database
                // write. The write is skipped when no user is stored, but the subscription still
                // changes.
                if (!isChecked) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("marketing");
                }
                else {
                    FirebaseMessaging.getInstance().subscribeToTopic("marketing");
                }

                // FacebookLoginActivity reads has_push_notif at sign-in to set the same topic
                // subscription again on the device in use.
                writePushNotif(isChecked);
            }
        });
    }

    /**
     * setValue on the child path replaces only this one boolean under users/<uid>. With no signed-in
     * user nothing is written.
     */
    private void writeUserEmailNotif(boolean isChecked)
    {
        if (SnappetizeApp.getInstance().getFirebaseUser() == null)
        {
            return;
        }
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .child("has_email_notif")
                .setValue(isChecked);
    }

    /**
     * Same single-key write as the email setting, for has_push_notif. Sibling keys under
     * users/<uid> are untouched.
     */
    private void writePushNotif(boolean isChecked)
    {
        if (SnappetizeApp.getInstance().getFirebaseUser() == null)
        {
            return;
        }
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .child("has_push_notif")
                .setValue(isChecked);
    }

    /**
     * Same single-key write, for has_sms_notif. Nothing is written when no user is stored.
     */
    private void writeUserSMSNotif(boolean isChecked)
    {
        if (SnappetizeApp.getInstance().getFirebaseUser() == null)
        {
            return;
        }
        mDatabase.child("users")
                .child(SnappetizeApp.getInstance().getFirebaseUser().getUid())
                .child("has_sms_notif")
                .setValue(isChecked);
    }
}
