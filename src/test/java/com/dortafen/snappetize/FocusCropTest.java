/*
 * Drives the focus and crop editor screens under Robolectric, and calls the tilt-shift blur
 * routines directly. Before each test a 400x300 PNG is written to the cache directory, and its
 * path is stored as the temp file preference that the editors load their photo from. The screen
 * tests tap rows of an option strip and wait with idleUntil for background work to finish. They
 * then check result codes and the decoded size of the files whose paths the editors write back
 * into preferences. The last test runs BlurUtils on a striped pixel array and compares pixels
 * inside and outside the focus area.
 */
package com.dortafen.snappetize;

import static com.dortafen.snappetize.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.dortafen.snappetize.activities.editing.crop.CropActivity;
import com.dortafen.snappetize.activities.editing.focus.FocusActivity;
import com.dortafen.snappetize.adapters.focusblurs.FocusBlursRecyclerAdapter;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.tiltshift.BlurUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Issue 6: the focus (tilt-shift) and crop editors. */
@RunWith(RobolectricTestRunner.class)
public class FocusCropTest {

    /**
     * Robolectric's application context, used both for the cache directory and for every
     * SharedPreferenceUtils call.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void photo() throws Exception {
        // The photo is 4:3 landscape, so a 1:1 crop is bounded by the height and should save as
        // 300x300.
        File photo = TestSupport.writePng(new File(app.getCacheDir(), "photo.png"), 400, 300);
        // cropChangesRatioAndSaves points this preference at a missing file and then calls photo()
        // again to restore it.
        SharedPreferenceUtils.setPrefsTempFilePath(app, photo.getAbsolutePath());
    }

    /**
     * With inJustDecodeBounds set, only the header is read and no pixels are allocated, so only
     * outWidth and outHeight are needed from the options.
     */
    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return new int[]{o.outWidth, o.outHeight};
    }

    /**
     * The child index matches the row's adapter position only while every row of the strip is laid
     * out, so callers first wait for the full child count.
     */
    private static void tap(RecyclerView strip, int position, int id) {
        strip.getChildAt(position).findViewById(id).performClick();
    }

    @Test
    public void focusBlursSavesAndCancels() throws Exception {
        FocusActivity activity = Robolectric.buildActivity(FocusActivity.class).setup().visible().get();
        RecyclerView strip = activity.findViewById(R.id.recycler_view_focus_options);
        ImageView image = activity.findViewById(R.id.image_view_main);
        View progress = activity.findViewById(R.id.progressBar);
        // The strip should show three rows, none, linear and radial, with the first row selected
        // before anything is tapped.
        idleUntil(() -> strip.getChildCount() == 3 && image.getDrawable() != null, 10000);
        assertTrue(((FocusBlursRecyclerAdapter) strip.getAdapter()).getData().get(0).getSelected());

        tap(strip, 1, R.id.layout_blur_button);    // linear
        // The linear blur is done once its output path is stored and the progress bar is hidden
        // again.
        idleUntil(() -> SharedPreferenceUtils.getPrefsTempBlurredFilePath(app) != null && progress.getVisibility() == View.GONE, 20000);
        String linear = SharedPreferenceUtils.getPrefsTempBlurredFilePath(app);
        // The blurred file keeps the full 400x300 size of the source photo.
        assertEquals(400, size(linear)[0]);
        assertEquals(300, size(linear)[1]);

        tap(strip, 2, R.id.layout_blur_button);    // radial
        // This waits for a path that differs from the linear one, which shows that the radial blur
        // wrote a new file and did not reuse the old one.
        idleUntil(() -> !linear.equals(SharedPreferenceUtils.getPrefsTempBlurredFilePath(app)) && progress.getVisibility() == View.GONE, 20000);
        String radial = SharedPreferenceUtils.getPrefsTempBlurredFilePath(app);
        assertEquals(400, size(radial)[0]);
        idleUntil(() -> image.getDrawable() != null, 10000);

        // The current drawable is kept so that, after tapping "none", the check can compare object
        // identity.
        Object blurred = image.getDrawable();
        tap(strip, 0, R.id.layout_blur_button);    // none: the photo again
        idleUntil(() -> image.getDrawable() != blurred && image.getDrawable() != null, 10000);

        activity.findViewById(R.id.button_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int[] edited = size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app));
        // The saved edit has the image view's size rather than the photo's 400x300, so what gets
        // saved is what the view shows.
        assertEquals(image.getWidth(), edited[0]);   // what the view shows
        assertEquals(image.getHeight(), edited[1]);
        // The radial temp file is deleted once Done saves the edit.
        assertFalse(new File(radial).exists());

        // A second screen that is set up but never shown must close with RESULT_CANCELED when
        // Cancel is tapped.
        FocusActivity other = Robolectric.buildActivity(FocusActivity.class).setup().get();
        other.findViewById(R.id.textview_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    /** The crop window as drawn: the last rectangle the crop view draws. */
    private static RectF window(View view) {
        // The canvas is backed by a bitmap the size of the view, and ShadowCanvas records each
        // rectangle drawn on it, so the last one recorded is the crop window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        ShadowCanvas.RectPaintHistoryEvent last = shadow.getLastDrawnRect();
        return new RectF(last.left, last.top, last.right, last.bottom);
    }

    @Test
    public void cropChangesRatioAndSaves() throws Exception {
        // a crop that fails (no photo could be read) says so, and Cancel still closes
        SharedPreferenceUtils.setPrefsTempFilePath(app, new File(app.getCacheDir(), "missing.png").getAbsolutePath());
        // The stored path names a file that does not exist, so the crop has nothing to read.
        CropActivity failing = Robolectric.buildActivity(CropActivity.class).setup().get();
        failing.findViewById(R.id.button_done).performClick();
        // The failure is reported only as a toast, so the test waits for any toast text to appear.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        failing.findViewById(R.id.textview_cancel).performClick();
        assertTrue(failing.isFinishing());
        // photo() rewrites the PNG and stores its path again, so the next screen has a valid
        // photo.
        photo();

        CropActivity activity = Robolectric.buildActivity(CropActivity.class).setup().visible().get();
        CropImageView crop = activity.findViewById(R.id.image_view_main);
        RecyclerView strip = activity.findViewById(R.id.recycler_view_crop_options);
        // The test waits until the crop view's first child is hidden and all five ratio rows are
        // laid out.
        idleUntil(() -> crop.getChildAt(0).getVisibility() == View.GONE && strip.getChildCount() == 5, 10000);
        RectF start = window(crop);
        // The starting window is 3:2, a width/height of 1.5 within 0.02, which differs from the
        // photo's 4:3.
        assertEquals(1.5f, start.width() / start.height(), 0.02f);

        tap(strip, 2, R.id.image_button_crop_image);   // 1:1
        RectF square = window(crop);
        // The window's width and height must match within half a pixel.
        assertEquals(square.width(), square.height(), 0.5f);
        strip.getAdapter().notifyDataSetChanged();      // until the next layout no row has a position
        // Once the data set has changed, this tap hits a row without an adapter position, so it
        // must leave the window unchanged.
        tap(strip, 4, R.id.image_button_crop_image);
        assertEquals(square, window(crop));


        activity.findViewById(R.id.button_done).performClick();
        idleUntil(activity::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A square from a 400x300 photo is limited by the height, so it saves as 300x300.
        assertEquals(300, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app))[0]);
        assertEquals(300, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app))[1]);
    }

    @Test
    public void blurKeepsFocusSharpAndBlursElsewhere() {
        int w = 60, h = 60;
        int[] stripes = new int[w * h];
        // Columns alternate by x parity, even x black and odd x white, so any averaging across
        // columns produces grey.
        for (int i = 0; i < stripes.length; i++) stripes[i] = (i % w) % 2 == 0 ? 0xff000000 : 0xffffffff;

        int[] linear = stripes.clone();
        // The pixel array is blurred in place with the focus at row 30, and the next check shows
        // that row stays intact.
        new BlurUtils().linearTiltShift(linear, w, h, 30, 6);
        assertEquals(stripes[30 * w + 10], linear[30 * w + 10]);   // in the band
        assertNotEquals(stripes[2 * w + 10], linear[2 * w + 10]);  // far above it
        // The low byte is the blue channel; a blur over the black and white columns should give a
        // mid grey strictly between 60 and 200.
        int grey = linear[2 * w + 10] & 0xff;
        assertTrue(grey > 60 && grey < 200);

        int[] radial = stripes.clone();
        // The radial focus is centred at (30,30) with 10 as its last argument; the pixel at
        // (35,30), 5 away from the centre, must keep its original value.
        new BlurUtils().radialTiltShift(radial, w, h, 30, 30, 10);
        assertEquals(stripes[30 * w + 35], radial[30 * w + 35]);   // inside the circle
        assertNotEquals(stripes[2 * w + 2], radial[2 * w + 2]);    // corner
    }
}
