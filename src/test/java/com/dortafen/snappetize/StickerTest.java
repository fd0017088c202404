/*
 * Before each test, a 120x80 PNG is written to the cache and its path stored in shared
 * preferences. The editor activity is then built, and the test waits until the sticker list has an
 * adapter and the main image has a drawable. Tests act through the list's item views, button
 * clicks and touch events sent straight to the motion view. They then check the entities on the
 * canvas, the panel state, the activity result, the preference paths and the files written to
 * public Pictures. Every wait goes through waitFor, which advances the main looper and draws the
 * window, because animations and delayed posts only move forward that way.
 */
package com.dortafen.snappetize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.dortafen.snappetize.activities.editing.stickers.AnimatedStickerActivity;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.activities.share.AnimatedShareActivity;
import com.dortafen.snappetize.adapters.stickers.AnimatedStickerRecyclerAdapter;
import com.dortafen.snappetize.datamodels.Stickers;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.widget.AnimatedMotionView;
import com.dortafen.snappetize.widget.entity.MotionEntity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The sticker editor (AnimatedStickerActivity), as the edit hub opens it. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    /**
     * Set again by open() before each test, so no state carries over between tests.
     */
    private AnimatedStickerActivity activity;
    private AnimatedMotionView motion;
    private File pictures;

    @Before
    public void open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The 120x80 size is what the still-sticker test expects back from the edited file.
        File photo = TestSupport.writePng(new File(app.getCacheDir(), "photo.png"), 120, 80);
        // Stored before the activity is built, so the path is already in place when the activity
        // starts.
        SharedPreferenceUtils.setPrefsTempFilePath(app, photo.getPath());
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        activity = Robolectric.buildActivity(AnimatedStickerActivity.class).setup().get();
        motion = activity.findViewById(R.id.main_motion_view);
        // setup() returns before the list and the photo are filled in, so item() and tap() would
        // find no view holder if called too early.
        waitFor(() -> stickers().getAdapter() != null
                && ((android.widget.ImageView) activity.findViewById(R.id.main_image)).getDrawable() != null);
    }

    @Test
    public void opensOnThePhotoWithActiveStickersUnlockedFirstByOrder() {
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slidePanelLayout);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        List<String> keys = new ArrayList<>();
        for (Stickers s : ((AnimatedStickerRecyclerAdapter) stickers().getAdapter()).getData()) {
            keys.add(s.getDataKey());
        }
        // The exact order is checked, so item positions used by the other tests refer to these
        // keys: 0 heart, 2 sparkle, 3 crown.
        assertEquals(Arrays.asList("heart", "star", "sparkle", "crown", "confetti"), keys);
        // Only position 3 is checked for the lock overlay; the tests use its overlay as the way
        // into the locked-sticker flow.
        assertEquals(View.VISIBLE, item(3).findViewById(R.id.layout_locked).getVisibility());
    }

    // on a 320 dpi phone screen, where the toolbar is taller than the sticker's 100-pixel box
    @Test
    @Config(qualifiers = "xhdpi")
    public void aStillStickerIsAddedAndDroppingItsCentreOnTheBinDeletesIt() throws Exception {
        tap(0);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slidePanelLayout);
        // waitFor draws the window on each step; without those draws the panel would never finish
        // sliding and this would time out after 20 seconds.
        waitFor(() -> panel.getPanelState() == PanelState.COLLAPSED);
        View bin = activity.findViewById(R.id.image_view_trashbin);
        assertEquals(View.VISIBLE, bin.getVisibility());
        // Position 0 gives a still sticker, which is what the bin check needs.
        assertFalse(motion.checkIfHasAnimatedSticker());

        // the bin's centre as the finger sees it on screen, in the motion view's coordinates
        int[] binAt = new int[2], motionAt = new int[2];
        bin.getLocationInWindow(binAt);
        motion.getLocationInWindow(motionAt);
        MotionEntity sticker = motion.getEntities().get(0);
        float x = sticker.absoluteCenterX(), y = sticker.absoluteCenterY();
        long t = SystemClock.uptimeMillis();
        // The event coordinates are relative to the motion view, because the events go straight to
        // it, not through the window.
        motion.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The target is the bin's window position minus the motion view's window position, plus
        // half the bin's size; for example, a bin at (140, 900) measuring 80x80 and a motion view
        // at (0, 200) give (180, 740). No ACTION_UP follows, and the asserts show that the move
        // alone removes the entity and hides the bin.
        motion.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE,
                binAt[0] - motionAt[0] + bin.getWidth() / 2f, binAt[1] - motionAt[1] + bin.getHeight() / 2f, 0));
        assertTrue(motion.getEntities().isEmpty());
        assertEquals(View.GONE, bin.getVisibility());
    }

    @Test
    public void doneWithAStillStickerWritesTheEditedPhotoAtItsSize() throws Exception {
        tap(0);
        activity.findViewById(R.id.button_done).performClick();
        // isFinishing turns true only after the save has finished on the main looper, so the
        // result code and the file are checked after it.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With bounds-only decoding, no bitmap is returned and only outWidth and outHeight are
        // filled, which is all the size check needs.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(SharedPreferenceUtils.getPrefsTempEditedFilePath(activity), size);
        assertEquals(120, size.outWidth);
        assertEquals(80, size.outHeight);
    }

    @Test
    public void doneWithAGifStickerWritesThirtyFramesAsOneGifAndOffersToShareIt() throws Exception {
        tap(2);
        assertTrue(motion.checkIfHasAnimatedSticker());
        activity.findViewById(R.id.button_done).performClick();
        waitFor(() -> shareDialog() != null);
        // 30 separate PNG files are expected next to one GIF, and the GIF header parser must count
        // 30 frames in that GIF.
        assertEquals(30, pictures.listFiles((d, n) -> n.endsWith(".png")).length);
        File[] gifs = pictures.listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, gifs.length);
        assertEquals(30, new GifHeaderParser().setData(Files.readAllBytes(gifs[0].toPath())).parseHeader().getNumFrames());

        // The dialog's view exists only once the fragment has been shown; the positive button both
        // starts the share activity and records the shared path.
        shareDialog().getDialog().findViewById(R.id.text_button_positive).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimatedShareActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(gifs[0].getAbsolutePath(), SharedPreferenceUtils.getPrefsTempSharedFilePath(activity));
    }

    @Test
    public void aLockedStickerWithoutSignInOpensLoginAndSavesNothing() throws Exception {
        // Tapping the lock overlay, not the sticker image, is what places a locked sticker.
        item(3).findViewById(R.id.layout_locked).performClick();
        waitFor(() -> motion.checkIfHasLockedSticker());
        activity.findViewById(R.id.button_done).performClick();
        // Done with a locked sticker and no signed-in user starts the login screen for a result
        // instead of saving.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(555, login.requestCode);
        assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // A second of looper time lets any delayed work run, so the asserts below prove nothing
        // was finished or written late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isFinishing());
        assertNull(SharedPreferenceUtils.getPrefsTempEditedFilePath(activity));
        // list() returns null for a directory that does not exist, so a missing Pictures directory
        // counts as empty.
        assertEquals(0, pictures.exists() ? pictures.list().length : 0);
    }

    private RecyclerView stickers() {
        return activity.findViewById(R.id.recycler_view_stickers);
    }

    private NegativeCustomDialog shareDialog() {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NegativeCustomDialog) return (NegativeCustomDialog) f;
        }
        return null;
    }

    private View item(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this only works for items already on screen.
        return stickers().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the sticker at position and waits until it is on the canvas. */
    private void tap(int position) throws InterruptedException {
        int before = motion.getEntities().size();
        item(position).findViewById(R.id.image_view_sticker).performClick();
        // Waits on the count rising, not on a particular entity, so it also works when the canvas
        // already holds stickers.
        waitFor(() -> motion.getEntities().size() > before);
    }

    /**
     * Lets time pass on the main looper (frame ticks are posted with delays) until cond holds,
     * drawing the window each time as frames would (Robolectric draws nothing by itself; the
     * panel only slides while it is drawn).
     */
    private void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The 20-second limit is on the wall clock, while idleFor below advances Robolectric's own
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The 1x1 bitmap is only a target for the draw pass that moves animations forward; its
            // contents are never read.
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            // The real sleep gives background threads time to finish and post their results back
            // to the main looper.
            Thread.sleep(5);
        }
    }
}
