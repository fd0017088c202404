/*
 * Serves as the hub screen for photo editing. It loads the current working image from a path kept
 * in shared preferences: the edited copy if that path is set, otherwise the temp file. It shows
 * that image and opens each editing tool as a screen started for a result. When a tool returns
 * RESULT_OK under NavigationUtils.REQUEST_CODE_NEXT_ACTIVITY, the image is read from disk again,
 * so whatever the stored paths now point to is displayed. Saving runs an ImageSaver task that
 * reports back through imageSaverFinished, which clears the edited path and finishes with
 * RESULT_OK. Cancelling deletes the temp edited and blurred files, clears the edited path and
 * finishes with RESULT_CANCELED.
 */
package com.dortafen.snappetize.activities.editing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.editing.brightness.BrightnessActivity;
import com.dortafen.snappetize.activities.editing.contrast.ContrastActivity;
import com.dortafen.snappetize.activities.editing.crop.CropActivity;
import com.dortafen.snappetize.activities.editing.extras.ColorTemperatureActivity;
import com.dortafen.snappetize.activities.editing.extras.SaturationActivity;
import com.dortafen.snappetize.activities.editing.filters.FilterActivity;
import com.dortafen.snappetize.activities.editing.focus.FocusActivity;
import com.dortafen.snappetize.activities.editing.rotate.RotateActivity;
import com.dortafen.snappetize.activities.editing.stickers.AnimatedStickerActivity;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageSaver;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;

import java.io.File;

/**
 * Implements ImageSaver.imageSaverCallback so the save task started in savePhotoAndFinishActivity
 * can call imageSaverFinished when it is done.
 */
public class PhotoEditActivity extends AppCompatActivity implements ImageSaver.imageSaverCallback {

    private Context mContext;

    private ProgressBar mProgressBar;

    private ImageView imageViewMain;
    private ImageButton imageButtonFilter;
    private ImageButton imageButtonStickers;
    private ImageButton imageButtonCrop;
    private ImageButton imageButtonRotate;
    private ImageButton imageButtonBrightness;
    private ImageButton imageButtonContrast;
    private ImageButton imageButtonFocus;
    private ImageButton imageButtonSaturation;
    private ImageButton imageButtonTemperature;

    private TextView textViewCancel;

    private Button buttonSave;

    private FileUtils fileUtils;

    /**
     * The save task currently referenced by this screen; a new save first cancels and drops the
     * previous one.
     */
    private ImageSaver mImageSaver;
    /**
     * Size of the bitmap Glide delivered in loadImage, passed to ImageSaver on save; both stay 0
     * until the first load completes.
     */
    private int originalWidth;
    private int originalHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);

        mContext = this;

        // Used only on the cancel path, to delete temporary files.
        fileUtils = new FileUtils();

        // Views must be bound before listeners are attached and before loadImage, which uses
        // mProgressBar and imageViewMain.
        setUpUiElements();

        setUpUiListeners();

        loadImage();
    }

    private void setUpUiElements() {
        mProgressBar = findViewById(R.id.progressBar);

        imageViewMain = findViewById(R.id.image_view_main);

        imageButtonFilter = findViewById(R.id.image_button_filter);

        imageButtonStickers = findViewById(R.id.image_button_sticker);
        imageButtonCrop = findViewById(R.id.image_button_crop);

        imageButtonRotate = findViewById(R.id.image_button_rotate);
        imageButtonBrightness = findViewById(R.id.image_button_brightness);
        imageButtonContrast = findViewById(R.id.image_button_contrast);
        imageButtonFocus = findViewById(R.id.image_button_focus);

        imageButtonSaturation = findViewById(R.id.image_button_saturation);
        imageButtonTemperature = findViewById(R.id.image_button_temperature);

        textViewCancel = findViewById(R.id.textview_cancel);

        buttonSave = findViewById(R.id.button_save);
    }

    private void setUpUiListeners() {
        // Temperature and saturation need a signed-in Firebase user; otherwise the login screen
        // opens instead and no tool starts.
        imageButtonTemperature.setOnClickListener(view -> {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                Bundle userAction = new Bundle();
                userAction.putString("photo_edit_option", "color_temperature");
                // Each tool click logs the same event name, "pick_edit_option", with the tool
                // named in the "photo_edit_option" parameter, so one event covers all tools.
                FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
                NavigationUtils.startNextActivityForResult(mContext, ColorTemperatureActivity.class);
            } else {
                // The login result arrives under request code 555, and onActivityResult reloads
                // only for NavigationUtils.REQUEST_CODE_NEXT_ACTIVITY, so after signing in the
                // user taps the tool again.
                startActivityForResult(new Intent(mContext, FacebookLoginActivity.class), 555);
            }
        });

        imageButtonSaturation.setOnClickListener(view -> {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                Bundle userAction = new Bundle();
                userAction.putString("photo_edit_option", "saturation");
                FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
                NavigationUtils.startNextActivityForResult(mContext, SaturationActivity.class);
            } else {
                startActivityForResult(new Intent(mContext, FacebookLoginActivity.class), 555);
            }
        });

        // The remaining tools are opened without a sign-in check, through NavigationUtils, so
        // their results come back to onActivityResult.
        imageButtonFilter.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "color_filter");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, FilterActivity.class);
        });

        imageButtonStickers.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "stickers");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, AnimatedStickerActivity.class);
        });

        imageButtonCrop.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "crop");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, CropActivity.class);
        });

        imageButtonRotate.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "rotate");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, RotateActivity.class);
        });

        imageButtonBrightness.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "brightness");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, BrightnessActivity.class);
        });

        imageButtonContrast.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "contrast");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, ContrastActivity.class);
        });

        imageButtonFocus.setOnClickListener(view -> {
            Bundle userAction = new Bundle();
            userAction.putString("photo_edit_option", "focus");
            FirebaseAnalytics.getInstance(mContext).logEvent("pick_edit_option", userAction);
            NavigationUtils.startNextActivityForResult(mContext, FocusActivity.class);
        });

        // Cancel and save share one method; the flag picks between deleting the temp files and
        // running the saver.
        textViewCancel.setOnClickListener(view -> savePhotoAndFinishActivity(true));

        buttonSave.setOnClickListener(view -> savePhotoAndFinishActivity(false));
    }

    private void loadImage() {

        // centerInside scales the image down to fit inside the view, keeping its aspect ratio and
        // without cropping.
        RequestOptions options = new RequestOptions();
        options.centerInside();

        // The spinner stays visible until a bitmap is delivered; if the load fails, nothing here
        // hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        // A null edited path means no edited copy is recorded, so the temp file is shown as is.
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            Log.e("TAG", "Temp FILE PATH: " + SharedPreferenceUtils.getPrefsTempFilePath(mContext));

            try {

                // Memory and disk caching are both off, so reloading the same path after a tool
                // returns decodes the file again instead of serving a bitmap cached earlier.
                GlideApp
                        .with(mContext)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                        .apply(options)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // A null or recycled bitmap is ignored entirely: the size stays as
                                // before and the spinner keeps showing.
                                if (resource != null && !resource.isRecycled()) {
                                    originalWidth = resource.getWidth();
                                    originalHeight = resource.getHeight();

                                    mProgressBar.setVisibility(View.GONE);

                                    // The load is asynchronous and may finish after the user has
                                    // left. Glide rejects requests for a finishing or destroyed
                                    // activity, hence this check and the try/catch.
                                    if (mContext != null && !((Activity) mContext).isFinishing()) {
                                        try {
                                            if (!resource.isRecycled()) {
                                                // A second request puts the already decoded bitmap
                                                // into the view, again without caching, so the view
                                                // holds no stale copy.
                                                GlideApp.with(mContext)
                                                        .load(resource)
                                                        .skipMemoryCache(true)
                                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                        .apply(options)
                                                        .into(imageViewMain);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // Mirrors the branch above, but reads the edited copy that a tool has produced.
            String path = SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext);

            Log.e("TAG", "TEMP EDITED PATH: " + path);

            try {

                GlideApp.with(mContext)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .load(new File(path))
                        .apply(options)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                if (resource != null && !resource.isRecycled()) {
                                    originalWidth = resource.getWidth();
                                    originalHeight = resource.getHeight();

                                    mProgressBar.setVisibility(View.GONE);

                                    if (mContext != null && !((Activity) mContext).isFinishing()) {
                                        try {
                                            if (!resource.isRecycled()) {
                                                GlideApp.with(mContext)
                                                        .load(resource)
                                                        .skipMemoryCache(true)
                                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                                        .apply(options)
                                                        .into(imageViewMain);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as cancel: the temp edits are discarded and the result is set to
        // cancelled.
        super.onBackPressed();

        savePhotoAndFinishActivity(true);
    }

    private void savePhotoAndFinishActivity(boolean isCancel) {
        // Save path: show the spinner and start a saver on the current working file; the screen
        // stays open until imageSaverFinished runs.
        if (!isCancel) {
            mProgressBar.setVisibility(View.VISIBLE);

            // An earlier save task is cancelled and dropped first; both branches then choose the
            // file the same way, so at most one saver is referenced.
            if (mImageSaver != null) {
                mImageSaver.cancel(true);
                mImageSaver = null;

                // Saves the edited copy if one exists, otherwise the temp file, which matches the
                // file loadImage displays.
                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                    mImageSaver = new ImageSaver(originalWidth, originalHeight, mContext, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                } else {
                    mImageSaver = new ImageSaver(originalWidth, originalHeight, mContext, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                }
            } else {
                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                    mImageSaver = new ImageSaver(originalWidth, originalHeight, mContext, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                } else {
                    mImageSaver = new ImageSaver(originalWidth, originalHeight, mContext, SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                }
            }

            // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order, so this save
            // waits for tasks queued before it.
            mImageSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {

            // Cancel path: the blurred and edited temp files are deleted only when their paths are
            // set. The temp file itself is kept, and the blurred path preference is left as is.
            if (SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext) != null) {
                fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext), mContext);
            }

            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
                fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), mContext);
            }

            // Clearing the edited path makes the next loadImage, in this or a new session, fall
            // back to the temp file.
            SharedPreferenceUtils.setPrefsTempEditedFilePath(mContext, null);

            setResult(Activity.RESULT_CANCELED);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful tool result triggers a reload. The view is cleared first so the old
        // bitmap is not shown while the new file decodes.
        if (resultCode == Activity.RESULT_OK && requestCode == NavigationUtils.REQUEST_CODE_NEXT_ACTIVITY) {
            imageViewMain.setImageDrawable(null);
            loadImage();
        }
    }

    @Override
    public void imageSaverFinished() {
        // Runs when the save task reports completion; the spinner shown at save start is hidden
        // here.
        mProgressBar.setVisibility(View.GONE);

        // The edited copy has been saved, so its path is cleared and the next editing session
        // starts from the temp file.
        SharedPreferenceUtils.setPrefsTempEditedFilePath(mContext, null);

        setResult(Activity.RESULT_OK);

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Glide.with can throw for an activity that is being destroyed, so this call sits in a
            // try/catch; onDestroy on the returned manager clears the requests it tracks for this
            // screen.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
