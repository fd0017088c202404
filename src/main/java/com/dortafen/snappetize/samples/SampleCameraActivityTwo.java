/*
 * Runs a camera2 pipeline tied to the activity's lifecycle: onResume starts a background handler
 * thread and opens the back camera, asking for permission first, and startPreview builds the
 * capture session once both the opened device and the TextureView's surface exist. The shutter
 * sends one still capture into a JPEG ImageReader, whose image is written to the temp file.
 * onImageFileSaved then rewrites that file upright at full size, and onFileTemmporarilySaved opens
 * PhotoOptionsActivity. onPause closes the session, device and reader and stops the thread, so the
 * next resume starts over. Table guides load once from the database, and the tapped one is drawn
 * over the preview.
 */
package com.dortafen.snappetize.samples;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.dashboard.PhotoOptionsActivity;
import com.dortafen.snappetize.adapters.tableguide.TableGuideRecyclerAdapter;
import com.dortafen.snappetize.datamodels.TableGuides;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The camera screen: a camera2 preview on a TextureView, a shutter that takes one JPEG still
 * through an ImageReader (saved upright as the temp photo, then PhotoOptionsActivity opens), and the table
 * guides read from the database, the picked one laid over the preview.
 */
public class SampleCameraActivityTwo extends AppCompatActivity implements FileUtils.FileUtilsCallbacks,
        TableGuideRecyclerAdapter.TableGuidePickerListener, ImageReader.OnImageAvailableListener {

    /**
     * Request code passed to requestPermissions in onResume and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA = 1;

    private Context mContext;
    private FileUtils fileUtils;

    private TextureView textureView;
    private ImageView imageViewTableGuide;
    private TextView textViewMessage;
    private ImageButton imageButtonShutter;
    private RecyclerView recyclerViewTableGuides;
    private TableGuideRecyclerAdapter tableGuideRecyclerAdapter;

    /**
     * Created in onResume and quit in onPause; camera state callbacks, session callbacks, captures
     * and the ImageReader listener all run on this thread through cameraHandler.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    /**
     * Set when the TextureView's surface becomes available and cleared when it is destroyed;
     * startPreview waits for it.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Chosen in openCamera before the camera is opened, so startPreview can size the preview
     * buffer with it.
     */
    private Size previewSize;
    /**
     * Sensor orientation in degrees, read in openCamera and 0 when the camera doesn't report it;
     * jpegOrientation starts from it.
     */
    private int sensorOrientation;
    /**
     * Set once the camera permission is refused: the permission dialog pauses the activity and
     * onResume runs again when it closes, so without this flag a refusal would bring the request
     * straight back.
     */
    private boolean permissionRefused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_camera_two);
        mContext = this;
        fileUtils = new FileUtils(mContext);

        UiUtils.setUpToolbar(mContext, "Camera", R.drawable.ic_camera, findViewById(R.id.layout_main));

        textureView = findViewById(R.id.texture_view_camera);
        imageViewTableGuide = findViewById(R.id.image_view_table_guide);
        textViewMessage = findViewById(R.id.textview_camera_message);
        imageButtonShutter = findViewById(R.id.image_button_shutter);
        recyclerViewTableGuides = findViewById(R.id.recycler_view_table_guides);

        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
                surfaceTexture = texture;
                startPreview();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
                surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
            }
        });

        imageButtonShutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        setUpTableGuides();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh thread on each resume, since onPause quits the previous one.
        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // With permission already granted the camera opens now; otherwise the request goes out,
        // and if it is granted, the resume that follows the dialog opens the camera.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!permissionRefused) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        // quitSafely lets messages already due on the thread run before the looper stops.
        cameraThread.quitSafely();
        cameraThread = null;
        cameraHandler = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // when granted, onResume (which follows) opens the camera
        if (requestCode == REQUEST_CAMERA && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // An empty result, which comes when the request is interrupted, counts as a refusal
            // too; the message also disables the shutter.
            permissionRefused = true;
            showMessage(R.string.label_camera_permission);
        }
    }

    // opens the back camera (or the only one there is)
    private void openCamera() {
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = cameraManager.getCameraIdList();
            if (ids.length == 0) {
                showMessage(R.string.label_no_camera);
                return;
            }
            // Falls back to the first listed camera when none faces back; the loop stops at the
            // first back-facing one.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 0;
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // a camera that lists no sizes gets a common 4:3 one
            Size jpegSize = new Size(1280, 960);
            previewSize = new Size(1280, 960);
            // Both the still and the preview take the largest size by area that the camera lists
            // for their output.
            if (map != null) {
                jpegSize = largest(map.getOutputSizes(ImageFormat.JPEG));
                previewSize = largest(map.getOutputSizes(SurfaceTexture.class));
            }
            // The reader holds one image at most, and its listener runs on the camera thread.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(this, cameraHandler);
            // Opening is asynchronous: onOpened stores the device and tries startPreview, which
            // builds the session only if the surface is ready too; a disconnect or error closes
            // the device and nulls it, so startPreview stays idle.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, cameraHandler);
        } catch (CameraAccessException e) {
            // A camera that can't be accessed leaves the screen showing the no-camera message with
            // the shutter disabled.
            e.printStackTrace();
            showMessage(R.string.label_no_camera);
        }
    }

    /**
     * Picks the size with the greatest area; for example 1920x1080 (2,073,600 pixels) wins over
     * 1440x1080 (1,555,200).
     */
    private static Size largest(Size[] sizes) {
        return Collections.max(Arrays.asList(sizes), new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // The areas are multiplied as long so large sizes can't overflow int.
                return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
            }
        });
    }

    // runs once both the camera and the preview surface are there
    private void startPreview() {
        // Called both from onSurfaceTextureAvailable and from onOpened on the camera thread;
        // whichever of the two comes second passes this check, and a session that already exists
        // prevents a second one.
        if (cameraDevice == null || surfaceTexture == null || captureSession != null) {
            return;
        }
        try {
            // The preview buffer takes the camera's chosen size rather than the view's.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(surfaceTexture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(previewSurface);
            // The reader's surface must be among the session's outputs for takePicture's capture
            // to target it, although the repeating preview request draws only to the texture.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // The camera may have been closed while the session configured; then
                            // the session isn't kept.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, cameraHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            showMessage(R.string.label_no_camera);
                        }
                    }, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        // With no session yet (camera not opened, surface not ready or permission refused) the tap
        // does nothing.
        if (captureSession == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // The still carries the orientation that turns it upright for the screen's current
            // rotation.
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation());
            captureSession.capture(builder.build(), null, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    // back camera: the sensor's orientation less the screen's rotation
    private int jpegOrientation() {
        // getRotation returns 0 to 3 quarter turns, turned into degrees here, and adding 360 keeps
        // the difference non-negative before the modulo: sensor 90 at rotation 0 gives 90, at
        // ROTATION_90 gives 0, and sensor 0 at ROTATION_270 gives (0 - 270 + 360) % 360 = 90.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        return (sensorOrientation - degrees + 360) % 360;
    }

    // the still from the camera
    @Override
    public void onImageAvailable(ImageReader reader) {
        // Runs on the camera thread; the single still is taken from the reader and handed to
        // FileUtils to write as the temp file.
        fileUtils.writeTemporaryImageFile(reader.acquireNextImage());
    }

    /**
     * Closes the session first, then the device, then the reader; nulling each field lets the next
     * onResume build all three again, and a session left set would make startPreview return early.
     */
    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Callers include the camera thread (onConfigureFailed) as well as the main thread, so the
     * views are changed on the UI thread; every message also disables the shutter.
     */
    private void showMessage(final int textRes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textViewMessage.setText(textRes);
                textViewMessage.setVisibility(View.VISIBLE);
                imageButtonShutter.setEnabled(false);
            }
        });
    }

    // "None" first, then the active guides from the database
    private void setUpTableGuides() {
        tableGuideRecyclerAdapter = new TableGuideRecyclerAdapter(mContext, this);
        recyclerViewTableGuides.setAdapter(tableGuideRecyclerAdapter);
        // The empty TableGuides is the "None" entry, shown at once before the database answers.
        tableGuideRecyclerAdapter.setData(Collections.singletonList(new TableGuides()));

        // Read once, with no listener kept; the active guides are appended after "None" in the
        // order the database returns them.
        FirebaseDatabase.getInstance().getReference().child("table_guides").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<TableGuides> guides = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    TableGuides guide = child.getValue(TableGuides.class);
                    if (guide.isActive()) {
                        guides.add(guide);
                    }
                }
                tableGuideRecyclerAdapter.addData(guides);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                UiUtils.makeToast(mContext, databaseError.getMessage());
            }
        });
    }

    @Override
    public void onTableGuideTapped(TableGuides tableGuides) {
        // redraws the circles; posted, since the first tap comes while the list binds
        recyclerViewTableGuides.post(new Runnable() {
            @Override
            public void run() {
                tableGuideRecyclerAdapter.notifyDataSetChanged();
            }
        });
        // A guide with no image URL hides the overlay and clears the previously loaded picture.
        if (tableGuides.getImageUrl() == null) {
            imageViewTableGuide.setVisibility(View.GONE);
            imageViewTableGuide.setImageDrawable(null);
        } else {
            imageViewTableGuide.setVisibility(View.VISIBLE);
            GlideApp.with(this).load(tableGuides.getImageUrl()).into(imageViewTableGuide);
        }
    }

    // the still as the camera wrote it (sensor order plus an EXIF orientation): written upright
    // at full size as the temp photo, which the savers expect
    @Override
    public void onImageFileSaved() {
        String path = SharedPreferenceUtils.getPrefsTempFilePath(mContext);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the stored width and height are read here, without decoding the pixels.
        BitmapFactory.decodeFile(path, bounds);
        // a square of the longer side fits the photo whole at full size, whichever way it stands
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // For example, a 4000x3000 JPEG gives a side of 4000, so the 4000x4000 box holds it
        // unscaled whether or not decodeUpright swaps the sides.
        Bitmap upright = ImageUtils.decodeUpright(path, side, side);
        // as ImageSaver does: the old temp file goes before the new one is written
        fileUtils.deleteFile(path, mContext);
        fileUtils.writeTemporaryBitmapFile(upright, mContext);
    }

    // the upright still is the temp photo now
    @Override
    public void onFileTemmporarilySaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the main thread, so the next screen starts there whichever thread
                // delivers this callback.
                NavigationUtils.startNextActivity(mContext, PhotoOptionsActivity.class);
            }
        });
    }

    @Override
    public void onFileToBeRotated() {
    }

    @Override
    public void onBitmapToBeSaved(File pictureFile, boolean animated) {
    }
}
