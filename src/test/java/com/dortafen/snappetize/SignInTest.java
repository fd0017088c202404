/*
 * Tests sign-in and account screens under Robolectric with Firebase Auth and Realtime Database,
 * using a scripted Facebook login. landing prepares the privacy and onboarding flags and builds
 * the landing screen. facebook takes the login request the host started, answers it with
 * FacebookTestLogin and returns the result to the host as an activity result. read registers a
 * single-value listener on a slash-separated database path and waits for its snapshot. lastLog and
 * registrationTracked read ShadowLog to check topic subscriptions and the tracker's registration
 * event. The tests then check the users/<uid> record, which screen comes next, toast texts,
 * notification switches, log-out and the lock icons on locked filters and stickers.
 */
package com.dortafen.snappetize;

import static com.dortafen.snappetize.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.activities.editing.filters.FilterActivity;
import com.dortafen.snappetize.activities.editing.stickers.AnimatedStickerActivity;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.activities.help.HelpActivity;
import com.dortafen.snappetize.activities.help.NotificationsActivity;
import com.dortafen.snappetize.activities.welcome.NewLandingPageActivity;
import com.dortafen.snappetize.samples.SampleCameraActivityTwo;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.facebook.FacebookActivity;
import com.facebook.FacebookTestLogin;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 3: sign-in, the users/<uid> record, notifications and log-out, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Runs every task posted to the main looper, so callbacks delivered there have finished before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NewLandingPageActivity landing(boolean seenOnboarding) {
        // The privacy policy is marked as checked, and only the onboarding flag changes between
        // tests.
        SharedPreferenceUtils.setHasCheckedPrivacyPolicy(RuntimeEnvironment.getApplication(), true);
        SharedPreferenceUtils.setHasSeenOnboarding(RuntimeEnvironment.getApplication(), seenOnboarding);
        NewLandingPageActivity activity = Robolectric.buildActivity(NewLandingPageActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Answers the Facebook login screen the host opened (firstName null: Cancel) and hands the result back. */
    private static void facebook(Activity host, String firstName, String lastName, String email) {
        // The login was started for a result, so the request is taken from the for-result queue.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        // The same start is also recorded as a plain started activity; dropping it here leaves
        // later checks with only the screens opened after login.
        shadowOf(host).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), request.intent.getComponent().getClassName());
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        // A null first name makes the scripted answer a Cancel.
        FacebookTestLogin.answer(screen, firstName, lastName, email);
        // The login screen's result code and data are delivered to the host as its activity
        // result.
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static DataSnapshot read(String path) throws InterruptedException {
        // A one-element array lets the anonymous listener store the snapshot from inside its
        // callback.
        final DataSnapshot[] result = new DataSnapshot[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Each path segment becomes a nested child reference, so "users/x/y" reads users, then x,
        // then y.
        for (String key : path.split("/")) {
            ref = ref.child(key);
        }
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // If the read is cancelled, onCancelled leaves the slot null, and the wait gives up after
        // 5 seconds.
        idleUntil(() -> result[0] != null, 5000);
        return result[0];
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns null when nothing has been logged under the tag yet.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** Whether the tracker built a registration event's URL. */
    private static boolean registrationTracked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OmgAppTrackerController")) {
            // The tracker logs each URL it builds; a registration event has this action parameter
            // in it.
            if (item.msg.contains("&ACTION=Registration&")) return true;
        }
        return false;
    }

    @Test
    public void facebookSignInWritesUserAndOpensCamera() throws Exception {
        NewLandingPageActivity activity = landing(true);
        View button = activity.findViewById(R.id.button_connect_to_facebook);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // The button is disabled while the login is in progress.
        assertFalse(button.isEnabled());
        facebook(activity, "Ann", "Lee", "ann@example.com");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);

        assertEquals(SampleCameraActivityTwo.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        FirebaseUser user = SnappetizeApp.getInstance().getFirebaseUser();
        assertEquals(FirebaseAuth.getInstance().getCurrentUser(), user);
        DataSnapshot record = read("users/" + user.getUid());
        assertEquals("Ann", record.child("first_name").getValue());
        assertEquals("Lee", record.child("last_name").getValue());
        assertEquals("ann@example.com", record.child("email").getValue());
        // A new account's record starts with has_push_notif set to false.
        assertEquals(Boolean.FALSE, record.child("has_push_notif").getValue());
        assertTrue(registrationTracked());   // a new account
    }

    @Test
    public void secondSignInFollowsStoredPushFlag() throws Exception {
        // An account and its stored record are seeded, with the push flag set to true, and then
        // signed out, so the landing login signs in to that same account again.
        FirebaseUser first = TestSupport.signIn("Bo", "Kim", "bo@example.com");
        Map<String, Object> record = new HashMap<>();
        record.put("first_name", "Bo");
        record.put("has_push_notif", true);
        FirebaseDatabase.getInstance().getReference().child("users").child(first.getUid()).setValue(record);
        FirebaseAuth.getInstance().signOut();

        NewLandingPageActivity activity = landing(false);
        activity.findViewById(R.id.button_connect_to_facebook).performClick();
        // The email differs in case from the seeded one, yet the same uid comes back.
        facebook(activity, "Bo", "Kim", "BO@example.com");
        idleUntil(() -> lastLog("FirebaseMessaging") != null, 5000);
        idle();

        assertEquals(first.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The stored push flag of true leads to a marketing topic subscription, which the logged
        // message records.
        assertTrue(lastLog("FirebaseMessaging").startsWith("subscribed to marketing"));
        assertFalse(registrationTracked());   // an existing account
        // With onboarding unseen, no screen is started; the landing page shows Learn More and
        // hides the connect button instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_learn_more).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_connect_to_facebook).getVisibility());
    }

    @Test
    public void cancelAndMissingEmailReenableTheButton() throws Exception {
        NewLandingPageActivity activity = landing(true);
        View button = activity.findViewById(R.id.button_connect_to_facebook);

        button.performClick();
        facebook(activity, null, null, null);
        assertEquals("Facebook Login Cancelled", ShadowToast.getTextOfLatestToast());
        // After a Cancel the toast and the re-enabled button are both in place at once, without
        // waiting.
        assertTrue(button.isEnabled());

        button.performClick();
        // An empty email must be rejected, with no Firebase user signed in.
        facebook(activity, "Cy", "Doe", "");
        idleUntil(button::isEnabled, 5000);
        assertEquals("Permission to read your Email Address is required", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void lockedFeatureLoginFinishesWithOk() throws Exception {
        FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.fb_login_button).performClick();
        facebook(activity, "Di", "Ng", "di@example.com");
        idleUntil(activity::isFinishing, 5000);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid()).exists());
    }

    @Test
    public void notificationSwitchesShowAndWriteFlags() throws Exception {
        // With nobody signed in, flipping a switch must write nothing, so the users node must not
        // exist.
        NotificationsActivity signedOut = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        signedOut.findViewById(R.id.switch_email_notif).performClick();   // no user: nothing to write
        assertFalse(read("users").exists());

        String uid = TestSupport.signIn("Ed", "Fox", "ed@example.com").getUid();
        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child("users").child(uid);
        // The flags are seeded before the screen opens, so the switches must load them from the
        // database.
        node.child("has_email_notif").setValue(true);
        node.child("has_sms_notif").setValue(false);
        node.child("has_push_notif").setValue(true);

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.image_view_notification).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();
        // Idling lets the database values reach the switches before they are checked.
        idle();

        SwitchCompat email = screen.findViewById(R.id.switch_email_notif);
        SwitchCompat sms = screen.findViewById(R.id.switch_sms_notif);
        SwitchCompat push = screen.findViewById(R.id.switch_push_notif);
        assertTrue(email.isChecked());
        assertFalse(sms.isChecked());
        assertTrue(push.isChecked());

        // Each switch change writes its flag as soon as it is flipped, and turning push off
        // unsubscribes from the marketing topic.
        push.performClick();
        sms.performClick();
        assertEquals(Boolean.FALSE, read("users/" + uid + "/has_push_notif").getValue());
        assertEquals(Boolean.TRUE, read("users/" + uid + "/has_sms_notif").getValue());
        assertTrue(lastLog("FirebaseMessaging").startsWith("unsubscribed from marketing"));
    }

    @Test
    public void helpLogoutSignsOutAndHidesAccountIcons() throws Exception {
        TestSupport.signIn("Flo", "Gu", "flo@example.com");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.VISIBLE, help.findViewById(R.id.image_view_account).getVisibility());

        help.findViewById(R.id.image_view_account).performClick();
        idle();
        // The confirmation dialog is added as a fragment; running pending transactions attaches it
        // so its view can be searched.
        help.getSupportFragmentManager().executePendingTransactions();
        View yes = null;
        for (androidx.fragment.app.Fragment f : help.getSupportFragmentManager().getFragments()) {
            if (f instanceof NegativeCustomDialog) {
                yes = ((NegativeCustomDialog) f).getDialog().findViewById(R.id.text_button_positive);
            }
        }
        assertNotNull(yes);
        yes.performClick();
        idle();

        // Log-out clears both the Firebase user and the app's cached user, and opens the landing
        // page.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(SnappetizeApp.getInstance().getFirebaseUser());
        assertEquals(NewLandingPageActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        // A fresh help screen must hide both account icons once nobody is signed in.
        HelpActivity again = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.image_view_account).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.image_view_notification).getVisibility());
    }

    /** How many items of the screen's list show their lock, with every item laid out. */
    private static int locksShown(Class<? extends Activity> screen, int listId) throws Exception {
        // The helper builds a fresh instance of the given screen and waits until its list has
        // items.
        RecyclerView list = Robolectric.buildActivity(screen).setup().get().findViewById(listId);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000);
        // A RecyclerView creates only the rows that fit, so a 4000x4000 exact layout is used to
        // give every item a child view to inspect.
        int size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 4000, 4000);
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.layout_locked).getVisibility() == View.VISIBLE) {
                shown++;
            }
        }
        return shown;
    }

    @Test
    public void lockedFiltersAndStickersShowLockOnlyWithoutUser() throws Exception {
        // The filter screen needs a readable photo at the temp path, so a small 40x30 PNG is
        // written there first.
        File photo = TestSupport.writePng(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png"), 40, 30);
        SharedPreferenceUtils.setPrefsTempFilePath(RuntimeEnvironment.getApplication(), photo.getPath());

        // Signed out, the filter list shows one lock and the sticker list shows two; after sign-in
        // neither list shows any.
        assertEquals(1, locksShown(FilterActivity.class, R.id.recycler_view_filter_options));
        assertEquals(2, locksShown(AnimatedStickerActivity.class, R.id.recycler_view_stickers));
        TestSupport.signIn("Gil", "Ho", "gil@example.com");
        assertEquals(0, locksShown(FilterActivity.class, R.id.recycler_view_filter_options));
        assertEquals(0, locksShown(AnimatedStickerActivity.class, R.id.recycler_view_stickers));
    }
}
