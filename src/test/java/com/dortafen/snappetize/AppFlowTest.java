/*
 * Robolectric tests that open the landing, intro, help and photo options screens, click their
 * views, and check visibility, shown images, saved choices and the next started activity. The
 * helpers idle the main looper after each setup and click, so posted work finishes before the
 * assertions run. Flags such as the privacy policy and onboarding choices are seeded through
 * SharedPreferenceUtils before an activity opens, and Robolectric gives each test fresh
 * preferences.
 */
package com.dortafen.snappetize;

import static com.dortafen.snappetize.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dortafen.snappetize.activities.IntroActivity;
import com.dortafen.snappetize.activities.dashboard.PhotoOptionsActivity;
import com.dortafen.snappetize.activities.editing.PhotoEditActivity;
import com.dortafen.snappetize.activities.help.HelpActivity;
import com.dortafen.snappetize.activities.share.ShareActivity;
import com.dortafen.snappetize.activities.welcome.NewLandingPageActivity;
import com.dortafen.snappetize.adapters.help.HelpFragmentPagerAdapter;
import com.dortafen.snappetize.samples.SampleCameraActivityTwo;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 2: landing, intro, help and photo options screens. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T open(Class<T> type) {
        // setup drives the activity through create, start and resume until it is visible.
        T a = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Activity a, Class<?> type) {
        // Takes the oldest started intent not yet checked, so each call consumes one; if nothing
        // was started, the call fails with a NullPointerException.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static int imageRes(ImageView v) {
        // The resource id the drawable was created from, which lets the tests compare it against
        // R.drawable values.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    // Job 1
    @Test
    public void landingContinueWithPolicyTickedShowsSignInChoicesAndIsRemembered() {
        NewLandingPageActivity a = open(NewLandingPageActivity.class);
        assertTrue(shown(a, R.id.layout_privacy_policy));
        assertFalse(shown(a, R.id.layout_buttons));

        // Ticks the checkbox without idling; the click that follows idles for both.
        a.findViewById(R.id.checkbox_privacy_policy).performClick();
        click(a, R.id.button_privacy_policy);
        assertFalse(shown(a, R.id.layout_privacy_policy));
        assertTrue(shown(a, R.id.button_connect_to_facebook));
        assertTrue(shown(a, R.id.button_continue_without_facebook));
        assertFalse(shown(a, R.id.button_loading));

        // A second instance reads the remembered choice and opens straight on the buttons.
        NewLandingPageActivity next = open(NewLandingPageActivity.class);
        assertFalse(shown(next, R.id.layout_privacy_policy));
        assertTrue(shown(next, R.id.layout_buttons));
        assertTrue(shown(next, R.id.button_continue_without_facebook));
    }

    // Job 1
    @Test
    public void landingContinueUntickedShowsToastAndStays() {
        NewLandingPageActivity a = open(NewLandingPageActivity.class);
        click(a, R.id.button_privacy_policy);
        assertEquals("Please make sure to read the privacy policy", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.layout_privacy_policy));
        assertFalse(shown(a, R.id.layout_buttons));
        // Continuing with the checkbox unticked saves nothing.
        assertFalse(SharedPreferenceUtils.getHasCheckedPrivacyPolicy(app));
    }

    // Job 2
    @Test
    public void continueWithoutLoginBeforeOnboardingLeavesLearnMoreWhichOpensIntro() {
        SharedPreferenceUtils.setHasCheckedPrivacyPolicy(app, true);
        NewLandingPageActivity a = open(NewLandingPageActivity.class);
        click(a, R.id.button_continue_without_facebook);
        assertTrue(shown(a, R.id.button_learn_more));
        assertFalse(shown(a, R.id.button_continue_without_facebook));
        assertFalse(shown(a, R.id.button_connect_to_facebook));
        // Continuing without login here only swaps the buttons and starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());

        click(a, R.id.button_learn_more);
        assertStarted(a, IntroActivity.class);
    }

    // Job 2
    @Test
    public void continueWithoutLoginAfterOnboardingOpensCamera() {
        SharedPreferenceUtils.setHasCheckedPrivacyPolicy(app, true);
        SharedPreferenceUtils.setHasSeenOnboarding(app, true);
        NewLandingPageActivity a = open(NewLandingPageActivity.class);
        click(a, R.id.button_continue_without_facebook);
        assertStarted(a, SampleCameraActivityTwo.class);
        // With onboarding already seen, learn more also goes straight to the camera.
        click(a, R.id.button_learn_more);
        assertStarted(a, SampleCameraActivityTwo.class);
    }

    // Job 3
    @Test
    public void introWalksStepsBackAndLastNextOpensCamera() {
        IntroActivity a = open(IntroActivity.class);
        ImageView steps = a.findViewById(R.id.image_view_steps);
        int[] images = {R.drawable.img_steps_guides, R.drawable.img_steps_filter,
                R.drawable.img_steps_sticker, R.drawable.img_steps_share};
        // Starts at 1 because the first step image shows on open; three Next clicks walk to the
        // share step.
        for (int i = 1; i < images.length; i++) {
            click(a, R.id.button_next);
            assertEquals(images[i], imageRes(steps));
        }
        // Back on a later step goes one step back instead of closing the screen.
        a.onBackPressed();
        assertEquals(images[2], imageRes(steps));
        assertFalse(a.isFinishing());
        // Returns to the last step.
        click(a, R.id.button_next);

        // Next pressed on the last step marks onboarding as seen, starts the camera and finishes
        // the screen.
        click(a, R.id.button_next);
        assertTrue(SharedPreferenceUtils.getHasSeenOnboarding(app));
        assertStarted(a, SampleCameraActivityTwo.class);
        assertTrue(a.isFinishing());
    }

    // Job 3
    @Test
    public void introSkipMarksOnboardingSeenAndBackOnFirstStepLeaves() {
        IntroActivity a = open(IntroActivity.class);
        click(a, R.id.textview_skip_intro);
        assertTrue(SharedPreferenceUtils.getHasSeenOnboarding(app));
        assertStarted(a, SampleCameraActivityTwo.class);
        assertTrue(a.isFinishing());

        IntroActivity b = open(IntroActivity.class);
        // On the first step, back closes the screen.
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    // Job 4; the toolbar's back arrow closes the screen (issue 12)
    @Test
    public void helpHasFourPagesWithOneCircleHighlightedAndBackArrowCloses() {
        HelpActivity a = open(HelpActivity.class);
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // A HelpFragmentPagerAdapter built directly over the same fragment manager reports no
        // pages, while the pager shows four.
        assertEquals(0, new HelpFragmentPagerAdapter(a.getSupportFragmentManager()).getCount());
        assertFalse(shown(a, R.id.image_view_account));
        assertFalse(shown(a, R.id.image_view_notification));

        // There are five circles for four pages, so the fifth must stay unhighlighted on every
        // page.
        int[] circles = {R.id.image_view_circle_one, R.id.image_view_circle_two,
                R.id.image_view_circle_three, R.id.image_view_circle_four, R.id.image_view_circle_five};
        // Going from page 3 back to page 1 checks that the highlight also moves backwards.
        for (int page : new int[]{0, 1, 2, 3, 1}) {
            // false jumps to the page without smooth scrolling; idling then runs anything the
            // change posted.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            int highlighted = 0;
            for (int i = 0; i < circles.length; i++) {
                boolean on = imageRes(a.findViewById(circles[i])) == R.drawable.shape_help_circle_selected;
                if (on) {
                    highlighted++;
                    // The highlighted circle's index must equal the page, so page 2 lights circle
                    // three.
                    assertEquals(page, i);
                }
            }
            assertEquals(1, highlighted);
        }

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(a.isFinishing());
    }

    // Job 5
    @Test
    public void photoOptionsShowsPhotoAndOpensEditShareHelpAndCancelCloses() throws Exception {
        // Writes an 80x60 PNG into the cache directory and saves its path where the screen reads
        // the photo from.
        File photo = TestSupport.writePng(File.createTempFile("photo", ".png", app.getCacheDir()), 80, 60);
        SharedPreferenceUtils.setPrefsTempFilePath(app, photo.getAbsolutePath());
        PhotoOptionsActivity a = open(PhotoOptionsActivity.class);
        ImageView image = a.findViewById(R.id.image_view_main);
        // Polls until the image view has a drawable, with 10000 as the limit.
        idleUntil(() -> image.getDrawable() != null, 10000);

        click(a, R.id.image_button_edit);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PhotoEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Edit is started for a result with request code 800.
        assertEquals(800, edit.requestCode);
        click(a, R.id.image_button_share);
        assertStarted(a, ShareActivity.class);
        click(a, R.id.image_button_help);
        assertStarted(a, HelpActivity.class);

        // Cancel closes the screen.
        click(a, R.id.image_button_cancel);
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoOptionsBackForgetsTempPathsButKeepsChoices() throws Exception {
        File photo = TestSupport.writePng(File.createTempFile("photo", ".png", app.getCacheDir()), 40, 30);
        SharedPreferenceUtils.setPrefsTempFilePath(app, photo.getAbsolutePath());
        SharedPreferenceUtils.setHasSeenOnboarding(app, true);
        PhotoOptionsActivity a = open(PhotoOptionsActivity.class);
        a.onBackPressed();
        // Back clears the saved temp path, while the onboarding flag set above survives.
        assertNull(SharedPreferenceUtils.getPrefsTempFilePath(app));
        assertTrue(SharedPreferenceUtils.getHasSeenOnboarding(app));
    }
}
