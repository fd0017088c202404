/*
 * Checks each editing screen against the shared temp photo: the options screen's save, the edit
 * hub, the brightness, contrast, saturation, temperature, filter and rotate editors, and the share
 * screen, plus the colour-matrix, Exif and scaling helpers they rely on. Each screen test writes a
 * PNG with photo, which records it as the temp photo in shared preferences, builds the screen with
 * loaded and waits for its image. Editors that finish with RESULT_OK leave their output at the
 * edited path, the hub copies that over the temp photo on save, and cancel drops it. Expected
 * colour filters come from the same ImageUtils the screens use, compared as 20-float matrices.
 */
package com.dortafen.snappetize;

import static com.dortafen.snappetize.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.activities.dashboard.PhotoOptionsActivity;
import com.dortafen.snappetize.activities.editing.PhotoEditActivity;
import com.dortafen.snappetize.activities.editing.brightness.BrightnessActivity;
import com.dortafen.snappetize.activities.editing.contrast.ContrastActivity;
import com.dortafen.snappetize.activities.editing.extras.ColorTemperatureActivity;
import com.dortafen.snappetize.activities.editing.extras.SaturationActivity;
import com.dortafen.snappetize.activities.editing.filters.FilterActivity;
import com.dortafen.snappetize.activities.editing.filters.FilterInfoActivity;
import com.dortafen.snappetize.activities.editing.rotate.RotateActivity;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.activities.share.ShareActivity;
import com.dortafen.snappetize.adapters.filters.FilterRecyclerAdapter;
import com.dortafen.snappetize.datamodels.ColorFilters;
import com.dortafen.snappetize.utils.ImageRotationDetectorHelper;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.ScalingUtilities;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.imageio.ImageIO;

/** Issue 4: the editors, the savers and the share screen. */
@RunWith(RobolectricTestRunner.class)
public class EditingTest {
    /**
     * Field initialisers run per test, after Robolectric has set up the application, so this is
     * the application of the running test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Builds the expected filters; tests compare a screen's filter with the one built here for the
     * same value.
     */
    private final ImageUtils utils = new ImageUtils();

    /** A w x h photo stored as the temp photo, as the camera leaves it. */
    private File photo(int w, int h) throws Exception {
        // Written inside the app cache dir so the screens can read it; photo returns the file
        // after recording it as the temp path.
        File f = TestSupport.writePng(File.createTempFile("photo", ".png", app.getCacheDir()), w, h);
        SharedPreferenceUtils.setPrefsTempFilePath(app, f.getAbsolutePath());
        return f;
    }

    private static int[] size(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled, so a missing or
        // unreadable file gives -1 for both and the size check fails instead of throwing.
        BitmapFactory.decodeFile(path, o);
        return new int[]{o.outWidth, o.outHeight};
    }

    private static <T extends Activity> T loaded(Class<T> type) throws Exception {
        // setup runs create, start and resume; the image is decoded off the main thread, so
        // callers get the activity only once the main image has a drawable.
        T a = Robolectric.buildActivity(type).setup().get();
        ImageView image = a.findViewById(R.id.image_view_main);
        idleUntil(() -> image.getDrawable() != null, 10000);
        return a;
    }

    /** Moves the bar as a finger would: progress, then release. */
    private static void slide(Activity a, int barId, int progress) {
        SeekBar bar = a.findViewById(barId);
        // setProgress alone does not call the listener's stop-tracking method, and the screens act
        // on release, so the test calls it itself to play the lift of the finger.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static float[] matrix(ColorFilter filter) {
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) filter).getColorMatrix(m);
        // The array is 4 rows of 5: red, green, blue, alpha, then an offset, one row per output
        // channel.
        return m.getArray();
    }

    /** The colour (r, g, b) through the filter's matrix. */
    private static float[] apply(ColorFilter filter, float r, float g, float b) {
        float[] m = matrix(filter);
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            // Row i starts at i*5; the alpha column (index 3) is skipped since the colour has no
            // alpha, and index 4 is the offset. For the identity matrix (100, 100, 100) comes back
            // unchanged.
            out[i] = m[i * 5] * r + m[i * 5 + 1] * g + m[i * 5 + 2] * b + m[i * 5 + 4];
        }
        return out;
    }

    private void finishedWith(Activity a, int result) throws Exception {
        // Waits for finish before reading the result code, since save and done work off the main
        // thread first.
        idleUntil(a::isFinishing, 10000);
        assertEquals(result, shadowOf(a).getResultCode());
    }

    // Job 1
    @Test
    public void photoOptionsSaveWritesToPicturesAndSaysSo() throws Exception {
        // 80 by 60 is the photo for every screen test here; the expected sizes below come from it.
        photo(80, 60);
        PhotoOptionsActivity a = loaded(PhotoOptionsActivity.class);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        a.findViewById(R.id.image_button_save).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Image Saved", shadowOf(dialog).getTitle().toString());
        // The file is matched by prefix and extension only, so exactly one such file is required
        // in Pictures.
        File[] saved = pictures.listFiles((d, n) -> n.startsWith("SNAPPETIZE_") && n.endsWith(".png"));
        assertEquals(1, saved.length);
        // Same 80 by 60 as the temp photo: saving to Pictures does not rescale it.
        assertArrayEquals(new int[]{80, 60}, size(saved[0].getPath()));
    }

    // Job 2
    @Test
    public void editHubShowsTheEditSavesItAndCancelDropsIt() throws Exception {
        photo(80, 60);
        PhotoEditActivity hub = loaded(PhotoEditActivity.class);
        hub.findViewById(R.id.image_button_brightness).performClick();
        // Opening an editor only starts the activity; the test then plays that editor's result by
        // hand.
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(BrightnessActivity.class.getName(), started.getComponent().getClassName());

        // What an editor leaves behind: the edited file, then RESULT_OK.
        File edited = TestSupport.writePng(File.createTempFile("edited", ".png", app.getCacheDir()), 40, 30);
        // 40 by 30 differs from the 80 by 60 temp photo, so the hub's reload can be told apart by
        // width.
        SharedPreferenceUtils.setPrefsTempEditedFilePath(app, edited.getAbsolutePath());
        ImageView image = hub.findViewById(R.id.image_view_main);
        // The edited path must be set before the result arrives, because the hub reads it when
        // handling RESULT_OK.
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, null);
        idleUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 40, 10000);

        hub.findViewById(R.id.button_save).performClick();
        finishedWith(hub, Activity.RESULT_OK);
        String temp = SharedPreferenceUtils.getPrefsTempFilePath(app);
        // Save copies the edited photo over the temp path and clears the edited path.
        assertArrayEquals(new int[]{40, 30}, size(temp));
        assertNull(SharedPreferenceUtils.getPrefsTempEditedFilePath(app));

        // A fresh edited file and path, so the cancel case has something to drop.
        TestSupport.writePng(edited, 40, 30);
        SharedPreferenceUtils.setPrefsTempEditedFilePath(app, edited.getAbsolutePath());
        PhotoEditActivity again = Robolectric.buildActivity(PhotoEditActivity.class).setup().get();
        again.findViewById(R.id.textview_cancel).performClick();
        finishedWith(again, Activity.RESULT_CANCELED);
        // Cancel deletes the edited file, clears its path, and leaves the temp path as save left
        // it.
        assertFalse(edited.exists());
        assertNull(SharedPreferenceUtils.getPrefsTempEditedFilePath(app));
        assertEquals(temp, SharedPreferenceUtils.getPrefsTempFilePath(app));
    }

    // Job 3
    @Test
    public void brightnessAndContrastPreviewSaveAndCancel() throws Exception {
        photo(80, 60);
        BrightnessActivity brightness = loaded(BrightnessActivity.class);
        // The bar runs from 0 upward with 100 as neutral: progress 150 shows as 50 and gives the
        // same matrix as brightnessColorFilter(50).
        slide(brightness, R.id.seekbar_brightness, 150);
        assertEquals("50", text(brightness, R.id.textview_brightness_value));
        ImageView image = brightness.findViewById(R.id.image_view_main);
        assertArrayEquals(matrix(utils.brightnessColorFilter(50)), matrix(image.getColorFilter()), 1e-4f);
        brightness.findViewById(R.id.button_done).performClick();
        finishedWith(brightness, Activity.RESULT_OK);
        // Done writes the edited photo at the original 80 by 60, so a colour edit does not resize.
        assertArrayEquals(new int[]{80, 60}, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app)));

        ContrastActivity contrast = loaded(ContrastActivity.class);
        // Progress 30 gives 30 minus 100, shown as -70.
        slide(contrast, R.id.seekbar_contrast, 30);
        assertEquals("-70", text(contrast, R.id.textview_contrast_value));
        ImageView contrastImage = contrast.findViewById(R.id.image_view_main);
        assertArrayEquals(matrix(utils.contrastColorFilter(-70)), matrix(contrastImage.getColorFilter()), 1e-4f);
        contrast.findViewById(R.id.textview_cancel).performClick();
        finishedWith(contrast, Activity.RESULT_CANCELED);
    }

    // Job 4
    @Test
    public void saturationAndTemperatureNeedAUser() throws Exception {
        photo(80, 60);
        PhotoEditActivity hub = loaded(PhotoEditActivity.class);
        hub.findViewById(R.id.image_button_saturation).performClick();
        // Without a signed-in user the hub starts the login screen for a result instead of the
        // editor; 555 is the request code it uses.
        ShadowActivity.IntentForResult login = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(555, login.requestCode);

        TestSupport.signIn("Ada", "Cook", "ada@example.com");
        // The same button after signing in opens the editor itself, with request code 800.
        hub.findViewById(R.id.image_button_saturation).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(SaturationActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(800, editor.requestCode);
        // Temperature shares the sign-in check, so with a user already signed in it opens the
        // editor directly.
        hub.findViewById(R.id.image_button_temperature).performClick();
        assertEquals(ColorTemperatureActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        SaturationActivity saturation = loaded(SaturationActivity.class);
        // The saturation layout reuses the brightness bar and label ids; 160 gives 60.
        slide(saturation, R.id.seekbar_brightness, 160);
        assertEquals("60", text(saturation, R.id.textview_brightness_value));
        ImageView image = saturation.findViewById(R.id.image_view_main);
        assertArrayEquals(matrix(utils.saturationColorFilter(60)), matrix(image.getColorFilter()), 1e-4f);
        saturation.findViewById(R.id.button_done).performClick();
        finishedWith(saturation, Activity.RESULT_OK);
        assertArrayEquals(new int[]{80, 60}, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app)));

        ColorTemperatureActivity temperature = loaded(ColorTemperatureActivity.class);
        // The temperature layout reuses the contrast ids; 40 gives -60.
        slide(temperature, R.id.seekbar_contrast, 40);
        assertEquals("-60", text(temperature, R.id.textview_contrast_value));
        ImageView warmth = temperature.findViewById(R.id.image_view_main);
        assertArrayEquals(matrix(utils.setColorTemperature(-60)), matrix(warmth.getColorFilter()), 1e-4f);
        temperature.findViewById(R.id.textview_cancel).performClick();
        finishedWith(temperature, Activity.RESULT_CANCELED);
    }

    private static RecyclerView list(Activity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view_filter_options);
        // The adapter is set only once filters have loaded, so callers wait for it.
        idleUntil(() -> list.getAdapter() != null, 10000);
        return list;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (ColorFilters f : ((FilterRecyclerAdapter) list.getAdapter()).getData()) {
            names.add(f.getColorFilterName());
        }
        return names;
    }

    private static void tap(RecyclerView list, int position) {
        // Scrolling alone does not create the view holder; the measure and layout at the list's
        // current size bind the item, so findViewHolderForAdapterPosition finds it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_filter).performClick();
    }

    // Job 5
    @Test
    public void filtersPickEditPresetsLockAndInfo() throws Exception {
        photo(80, 60);
        // Stored through Firebase before the filter screen loads, so the screen reads it with the
        // rest; the list below shows it is left out.
        Map<String, Object> broken = new HashMap<>();   // a malformed colour code is skipped
        broken.put("name", "Broken");
        broken.put("hexcode", "3080FF");
        broken.put("order", 3);
        FirebaseDatabase.getInstance().getReference().child("filters").child("broken").setValue(broken);
        FilterActivity a = loaded(FilterActivity.class);
        RecyclerView list = list(a);
        // None first, then the filters in their order; Broken is absent.
        assertEquals(Arrays.asList("None", "Warm", "Cool", "Vintage", "Food"), names(list));
        ImageView image = a.findViewById(R.id.image_view_main);
        View editing = a.findViewById(R.id.layout_filter_edit);
        View picking = a.findViewById(R.id.layout_filter_picking_buttons);

        // Tapping Warm opens the edit panel in place of the picking buttons, with the strength bar
        // at 127.
        tap(list, 1);
        assertEquals(View.VISIBLE, editing.getVisibility());
        assertEquals(View.GONE, picking.getVisibility());
        assertEquals(127, ((SeekBar) a.findViewById(R.id.seekbar_filter)).getProgress());
        assertEquals("Warm", text(a, R.id.textview_filter_name_edit));
        ColorFilters warm = ((FilterRecyclerAdapter) list.getAdapter()).getData().get(1);
        assertEquals(utils.setColorFilter(warm, 127), image.getColorFilter());
        // Cancel in the edit panel removes the filter from the preview and brings the picking
        // buttons back.
        a.findViewById(R.id.textview_cancel_filter).performClick();
        assertNull(image.getColorFilter());
        assertEquals(View.VISIBLE, picking.getVisibility());
        tap(list, 2);
        // Apply on Cool closes the edit panel while keeping the pick.
        a.findViewById(R.id.textview_apply_filter).performClick();
        assertEquals(View.GONE, editing.getVisibility());

        // Food is a parent: tapping it inserts its presets Cozy and Fresh right after it, growing
        // the list from 5 to 7.
        tap(list, 4);
        // presets come in the database's key order, right after their parent
        assertEquals(Arrays.asList("None", "Warm", "Cool", "Vintage", "Food", "Cozy", "Fresh"), names(list));
        tap(list, 6);
        // Fresh: brightness 10, contrast 110, saturation 130, temperature -10
        assertArrayEquals(matrix(utils.setPresetFilter(-10, 1.1f, 1.3f, 10f)), matrix(image.getColorFilter()), 1e-4f);
        // A second tap on the parent removes its presets again, back to 5 items.
        tap(list, 4);
        assertEquals(5, names(list).size());
        // a list that starts with a parent opens its presets once it is laid out
        FilterRecyclerAdapter parentFirst = new FilterRecyclerAdapter(a);
        // A new adapter holding only Food, so the parent sits at position 0 and no tap is
        // involved.
        parentFirst.setData(Collections.singletonList(((FilterRecyclerAdapter) list.getAdapter()).getData().get(4)));
        RecyclerView other = new RecyclerView(a);
        other.setLayoutManager(new LinearLayoutManager(a, RecyclerView.HORIZONTAL, false));
        other.setAdapter(parentFirst);
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(other, 400, 100);
        idleUntil(() -> parentFirst.getItemCount() == 3, 5000);

        // Saving a filter also needs a user, so done starts login with the same 555 code the hub
        // uses.
        a.findViewById(R.id.button_done).performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(555, login.requestCode);
        TestSupport.signIn("Ada", "Cook", "ada@example.com");
        a.findViewById(R.id.button_done).performClick();
        finishedWith(a, Activity.RESULT_OK);
        // The filtered photo is written at the original size.
        assertArrayEquals(new int[]{80, 60}, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app)));

        a.findViewById(R.id.image_button_info).performClick();
        assertEquals(FilterInfoActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        FilterInfoActivity info = Robolectric.buildActivity(FilterInfoActivity.class).setup().get();
        RecyclerView infoList = list(info);
        List<String> infoNames = names(infoList);
        // Sorted because the info list's order is not fixed here; it lists the four filters
        // without None.
        Collections.sort(infoNames);
        assertEquals(Arrays.asList("Cool", "Food", "Vintage", "Warm"), infoNames);
        // the sample picture and the background behind the text take the picked filter's tint
        ImageView sample = info.findViewById(R.id.image_view_filterinfo);
        ImageView background = info.findViewById(R.id.image_view_filter_info_bg);
        tap(infoList, names(infoList).indexOf("Warm"));
        // Kept to check below that tapping Vintage really changes the tint.
        ColorFilter warmTint = sample.getDrawable().getColorFilter();
        int vintage = names(infoList).indexOf("Vintage");
        tap(infoList, vintage);
        assertEquals("Vintage", text(info, R.id.textview_filter_name));
        assertEquals("Faded sepia, like an old cookbook.", text(info, R.id.textview_filter_content));
        int colour = ((FilterRecyclerAdapter) infoList.getAdapter()).getData().get(vintage).getFilterColor();
        ColorFilter tint = new PorterDuffColorFilter(
                Color.argb(127, Color.red(colour), Color.green(colour), Color.blue(colour)), PorterDuff.Mode.OVERLAY);
        assertNotEquals(warmTint, tint);
        assertEquals(tint, sample.getDrawable().getColorFilter());
        // Sample and background get equal tints for the same pick.
        assertEquals(tint, background.getDrawable().getColorFilter());
    }

    // Job 6
    @Test
    public void rotateTurnsThePreviewAndWritesTheTurnedPhoto() throws Exception {
        photo(80, 60);
        RotateActivity a = loaded(RotateActivity.class);
        ImageView image = a.findViewById(R.id.image_view_main);
        a.findViewById(R.id.button_rotate_clockwise).performClick();
        a.findViewById(R.id.button_rotate_clockwise).performClick();
        // Each clockwise tap adds 90 degrees to the preview: two give 180, and one
        // counter-clockwise tap takes it back to 90.
        assertEquals(180f, image.getRotation(), 0f);
        a.findViewById(R.id.button_rotate_counterclockwise).performClick();
        assertEquals(90f, image.getRotation(), 0f);

        a.findViewById(R.id.button_done).performClick();
        finishedWith(a, Activity.RESULT_OK);
        // At 90 degrees the written photo is turned, so 80 by 60 becomes 60 by 80.
        assertArrayEquals(new int[]{60, 80}, size(SharedPreferenceUtils.getPrefsTempEditedFilePath(app)));
    }

    // Job 7
    @Test
    public void shareWritesTheWatermarkedCopyAndOffersApps() throws Exception {
        photo(80, 60);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/png");
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.Composer");
        // Registers an activity that accepts ACTION_SEND for image/png, so the share screen finds
        // a target for its first button.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(facebook);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(facebook, send);

        // On a device Pictures lies under external storage, which the provider's paths name;
        // FileProvider keeps the roots of an earlier test's temp folders in a static cache.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(null).toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        ShareActivity a = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // The shared copy is written in the background, and its path appears in shared preferences
        // when done.
        idleUntil(() -> SharedPreferenceUtils.getPrefsTempSharedFilePath(app) != null, 10000);
        String shared = SharedPreferenceUtils.getPrefsTempSharedFilePath(app);
        assertTrue(new File(shared).getName().startsWith("SNAPPETIZE_"));
        int[] sharedSize = size(shared);
        // Width times 3 equals height times 4, so the copy keeps the 4:3 shape of the 80 by 60
        // photo at whatever scale it was written.
        assertEquals(sharedSize[0] * 3, sharedSize[1] * 4);
        ImageView image = a.findViewById(R.id.image_view_main);
        idleUntil(() -> image.getDrawable() != null, 10000);

        a.findViewById(R.id.image_button_facebook).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first button wraps an intent aimed at the registered component inside a chooser.
        assertEquals(facebook, target.getComponent());
        Uri uri = target.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is a content URI of the app's provider, whose authority is the package name
        // plus ".provider".
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());

        a.findViewById(R.id.image_button_twitter).performClick();
        Intent generic = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The second button sends the same URI with no component set, so any matching app may take
        // it.
        assertNull(generic.getComponent());
        assertEquals(uri, generic.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Rules

    private static void assertRises(ToDoubleFunction<Integer> measure) {
        double last = Double.NEGATIVE_INFINITY;
        // Nine values from -100 to 100 in steps of 25; each measure must be strictly above the one
        // before.
        for (int v = -100; v <= 100; v += 25) {
            double now = measure.applyAsDouble(v);
            assertTrue("not rising at " + v, now > last);
            last = now;
        }
    }

    @Test
    public void adjustmentsAreNeutralAtZeroAndMonotone() {
        float[] identity = new ColorMatrix().getArray();
        assertArrayEquals(identity, matrix(utils.brightnessColorFilter(0)), 1e-6f);
        assertArrayEquals(identity, matrix(utils.contrastColorFilter(0)), 1e-6f);
        assertArrayEquals(identity, matrix(utils.saturationColorFilter(0)), 1e-6f);
        assertArrayEquals(identity, matrix(utils.setColorTemperature(0)), 1e-6f);
        // With preset arguments 0, 1, 1, 0 every adjustment is neutral, so the matrix is the
        // identity too.
        assertArrayEquals(identity, matrix(utils.setPresetFilter(0, 1f, 1f, 0f)), 1e-6f);

        // brighter grey; wider spread between light and dark; redder orange than its green; warmer grey
        assertRises(v -> apply(utils.brightnessColorFilter(v), 100, 100, 100)[0]);
        // Contrast is measured as the gap in red between a light grey (200) and a dark grey (50);
        // it must widen as v rises.
        assertRises(v -> apply(utils.contrastColorFilter(v), 200, 200, 200)[0]
                - apply(utils.contrastColorFilter(v), 50, 50, 50)[0]);
        assertRises(v -> {
            // For an orange (200, 100, 50) rising saturation must widen red over green.
            float[] c = apply(utils.saturationColorFilter(v), 200, 100, 50);
            return c[0] - c[1];
        });
        assertRises(v -> {
            // For mid grey (128) rising temperature must widen red over blue.
            float[] c = apply(utils.setColorTemperature(v), 128, 128, 128);
            return c[0] - c[2];
        });
    }

    @Test
    public void orientationComesFromExif() throws Exception {
        File jpeg = File.createTempFile("exif", ".jpg", app.getCacheDir());
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A JPEG without an orientation tag reads as 0.
        assertEquals(0, ImageRotationDetectorHelper.getCameraPhotoOrientation(jpeg.getPath()));
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, ImageRotationDetectorHelper.getCameraPhotoOrientation(jpeg.getPath()));
        // A file that does not exist also reads as 0 instead of throwing.
        assertEquals(0, ImageRotationDetectorHelper.getCameraPhotoOrientation(new File("missing.jpg").getPath()));
    }

    @Test
    public void fitKeepsTheWholePictureAndCropFillsTheSize() throws Exception {
        File f = TestSupport.writePng(File.createTempFile("wide", ".png", app.getCacheDir()), 400, 200);
        assertArrayEquals(new int[]{100, 50},
                dims(ScalingUtilities.decodeFile(f.getPath(), 100, 100, ScalingUtilities.ScalingLogic.FIT)));
        assertArrayEquals(new int[]{100, 100},
                dims(ScalingUtilities.decodeFile(f.getPath(), 100, 100, ScalingUtilities.ScalingLogic.CROP)));
    }

    private static int[] dims(android.graphics.Bitmap b) {
        // Fails here with a clear message if decoding returned null, before any size is read.
        assertNotNull(b);
        return new int[]{b.getWidth(), b.getHeight()};
    }
}
