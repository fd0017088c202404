/*
 * Drives the camera screen end to end under Robolectric, from opening a back camera to the capture
 * flow, the guide overlay, the no-camera state and a refused permission. setUp writes a rotated
 * JPEG into the static jpeg field, and the ShadowJpegImage shadow hands those bytes to the screen
 * when a frame is posted to its ImageReader. openWithCamera registers a camera before building the
 * activity, so each test that needs a camera calls it first. The capture test then follows the
 * photo through PhotoOptionsActivity and a save on PhotoEditActivity, reading sizes back from the
 * temp path in shared preferences.
 */
package com.dortafen.snappetize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.activities.dashboard.PhotoOptionsActivity;
import com.dortafen.snappetize.activities.editing.PhotoEditActivity;
import com.dortafen.snappetize.samples.SampleCameraActivityTwo;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The camera screen on Robolectric's camera stand-in. Robolectric's camera gives no frames, so the
 * test plays the device: it makes the preview surface available and posts a JPEG frame into the
 * screen's ImageReader (the image's plane 0 holds the JPEG, as on a device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.ShadowJpegImage.class)
public class CameraTest {
    /**
     * Static because Robolectric creates the shadow instances itself, so the shadow cannot be
     * handed per-test data; setUp fills it before any activity is built.
     */
    static byte[] jpeg;

    /**
     * Replaces ImageReader's internal image class, which is not public SDK, so every image the
     * reader yields reports one plane holding the whole JPEG.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowJpegImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Returns exactly one plane, as a JPEG image has; strides are 0 because compressed bytes
         * have no pixel rows, and each call wraps the current jpeg bytes afresh, so buffer
         * position starts at 0.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The camera permission must be granted before any activity is built; the permission test
        // revokes it again on its own.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // a still as the back camera writes it: 40x30 in sensor order, to be turned 90 degrees
        File still = File.createTempFile("still", ".jpg");
        // The image is 40 wide and 30 high, so an upright result is 30 by 40; the Exif tag written
        // next is what asks for that turn.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", still);
        ExifInterface exif = new ExifInterface(still.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file in place, so the bytes are read only after it, or the
        // orientation tag would be lost.
        exif.saveAttributes();
        jpeg = Files.readAllBytes(still.toPath());
    }

    private SampleCameraActivityTwo openWithCamera() throws Exception {
        // Only LENS_FACING is set, which is enough for the screen to pick this camera as the back
        // one.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The camera must be added before the activity is built, because setup is when the screen
        // looks for a camera; without it the screen shows the no-camera message instead.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        SampleCameraActivityTwo activity = Robolectric.buildActivity(SampleCameraActivityTwo.class).setup().get();
        // Opening the camera completes asynchronously, so the test waits until the activity's
        // private cameraDevice field is set, for at most 5000 ms.
        TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "cameraDevice") != null, 5000);
        return activity;
    }

    @Test
    public void opensCameraAndListsActiveGuidesWithOverlay() throws Exception {
        SampleCameraActivityTwo activity = openWithCamera();
        RecyclerView list = activity.findViewById(R.id.recycler_view_table_guides);
        ImageView overlay = activity.findViewById(R.id.image_view_table_guide);
        // Four items are expected: None plus the three active guides.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 4, 5000);
        // A RecyclerView creates no child views until it is measured and laid out; 2000 by 200 is
        // wide enough for all four items to be children, so getChildCount covers the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);

        // None (picked at first) then the active guides of the database; "Center" is not active
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            names += ((TextView) list.getChildAt(i).findViewById(R.id.textview_guide_name)).getText() + ",";
        }
        assertEquals("None,Diagonal,Plate,Thirds,", names);
        assertEquals(View.GONE, overlay.getVisibility());

        // Child 2 is Plate; picking it loads the guide image asynchronously, hence the wait for a
        // drawable before the visibility check.
        list.getChildAt(2).findViewById(R.id.layout_filter).performClick();
        TestSupport.idleUntil(() -> overlay.getDrawable() != null, 5000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Picking None hides the overlay at once, with no wait needed.
        list.getChildAt(0).findViewById(R.id.layout_filter).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void stillBecomesUprightTempPhotoShownByPhotoOptions() throws Exception {
        SampleCameraActivityTwo activity = openWithCamera();
        TextureView preview = activity.findViewById(R.id.texture_view_camera);
        // Robolectric's TextureView never reports its surface itself, so the test calls the
        // listener directly; the session is only created after this.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        TestSupport.idleUntil(() -> ReflectionHelpers.getField(activity, "captureSession") != null, 5000);
        // The shutter only asks for a capture; the frame that answers it is posted by the next
        // steps.
        activity.findViewById(R.id.image_button_shutter).performClick();

        // the device answers the capture with one JPEG frame
        Surface readerSurface = ((ImageReader) ReflectionHelpers.getField(activity, "imageReader")).getSurface();
        // Locking and then posting a canvas on the reader's surface counts as a new frame, which
        // fires the screen's image-available callback and yields the JPEG through the shadow
        // above.
        Canvas canvas = readerSurface.lockCanvas(null);
        readerSurface.unlockCanvasAndPost(canvas);
        TestSupport.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoOptionsActivity.class.getName(), next.getComponent().getClassName());
        // 30 by 40, not 40 by 30: the saved temp photo has had the 90-degree Exif turn applied to
        // its pixels.
        assertArrayEquals(new int[]{30, 40}, tempPhotoSize());
        // Exactly one tempBMP file in the cache dir, so a capture leaves a single temp file.
        assertEquals(1, app.getCacheDir().list((d, n) -> n.startsWith("tempBMP")).length);

        // The activity is built from the very intent the camera screen started, so it sees the
        // same extras.
        PhotoOptionsActivity options = Robolectric.buildActivity(PhotoOptionsActivity.class, next).setup().get();
        ImageView shown = options.findViewById(R.id.image_view_main);
        TestSupport.idleUntil(() -> shown.getDrawable() != null, 5000);
        assertEquals(30, shown.getDrawable().getIntrinsicWidth());
        assertEquals(40, shown.getDrawable().getIntrinsicHeight());

        // Edit, then Save on the edit hub with no edit made: the photo stays upright
        PhotoEditActivity hub = Robolectric.buildActivity(PhotoEditActivity.class).setup().get();
        ImageView hubImage = hub.findViewById(R.id.image_view_main);
        TestSupport.idleUntil(() -> hubImage.getDrawable() != null, 5000);
        hub.findViewById(R.id.button_save).performClick();
        TestSupport.idleUntil(hub::isFinishing, 5000);
        // Still 30 by 40 after saving, so a save with no edit does not turn the photo a second
        // time.
        assertArrayEquals(new int[]{30, 40}, tempPhotoSize());
    }

    /**
     * Decodes only the bounds, so no pixel memory is used, and returns width then height.
     */
    private int[] tempPhotoSize() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(SharedPreferenceUtils.getPrefsTempFilePath(app), o);
        return new int[]{o.outWidth, o.outHeight};
    }

    @Test
    public void withoutCameraTheScreenSaysSo() {
        // No camera is registered here, so setup finds none and the screen disables the shutter.
        SampleCameraActivityTwo activity = Robolectric.buildActivity(SampleCameraActivityTwo.class).setup().get();
        TextView message = activity.findViewById(R.id.textview_camera_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.label_no_camera), message.getText().toString());
        assertFalse(activity.findViewById(R.id.image_button_shutter).isEnabled());
    }

    @Test
    public void asksForCameraPermissionAndSaysWhenRefused() {
        // Overrides the grant from setUp, so the activity must ask at setup.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        SampleCameraActivityTwo activity = Robolectric.buildActivity(SampleCameraActivityTwo.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric shows no permission dialog, so the test plays the system and delivers a
        // refusal with the request code the activity used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.label_camera_permission),
                ((TextView) activity.findViewById(R.id.textview_camera_message)).getText().toString());
    }
}
