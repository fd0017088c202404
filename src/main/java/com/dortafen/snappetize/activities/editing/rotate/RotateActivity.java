/*
 * Shows the current working image, lets the user preview quarter-turn rotations on screen, and on
 * Done hands the chosen angle to a background ImageRotator that does the actual rotation. The
 * source file is the edited temp path from SharedPreferenceUtils when one is stored, otherwise the
 * plain temp path; loadImage and the Done handler both choose it this way. loadImage records the
 * bitmap's width and height, and the rotate buttons update rotationDegree. The Done handler passes
 * both to the rotator. When the rotator calls imageRotationFinished, the activity returns
 * RESULT_OK.
 */
package com.dortafen.snappetize.activities.editing.rotate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageRotator;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.io.File;

public class RotateActivity extends AppCompatActivity
    implements ImageRotator.ImagerRotatorCallback, FileUtils.FileUtilsCallbacks {

  /**
   * Set when Done starts a rotation. While it is true, Cancel and further Done taps are ignored,
   * so only one rotation job runs and the screen cannot close partway through.
   */
  private boolean isProcessingPhoto = false;
  private Context mContext;
  private ImageUtils imageUtils;
  private FileUtils fileUtils;

  private ProgressBar progressBar;

  private ImageView imageViewMain;
  private ImageButton imageButtonCW;
  private ImageButton imageButtonCCW;

  /**
   * Preview angle in degrees, always a multiple of 90. It is applied to the ImageView only for
   * display; the image file is not touched until Done.
   */
  private int rotationDegree = 0;
  private ImageRotator imageRotator;

  private TextView textViewCancel;
  private Button buttonDone;

  /**
   * Size of the bitmap delivered in loadImage's callback. Both fields stay zero if Done is tapped
   * before that callback runs.
   */
  private int originalHeight;
  private int originalWidth;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rotate);
    mContext = this;
    imageUtils = new ImageUtils();
    fileUtils = new FileUtils(mContext);

    progressBar = findViewById(R.id.progressBar);

    UiUtils.setUpToolbar(
        mContext,
        "Rotate",
        R.drawable.ic_rotate,
        findViewById(R.id.layout_main));

    setUpUiElements();
    setUpUiListeners();
    loadImage();
  }

  private void setUpUiElements() {
    imageViewMain = findViewById(R.id.image_view_main);

    textViewCancel = findViewById(R.id.textview_cancel);
    buttonDone = findViewById(R.id.button_done);

    imageButtonCW = findViewById(R.id.button_rotate_clockwise);
    imageButtonCCW = findViewById(R.id.button_rotate_counterclockwise);
  }

  private void setUpUiListeners() {

    textViewCancel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (!isProcessingPhoto) {
              setResult(RESULT_CANCELED);
              RotateActivity.this.finish();
            }
          }
        });

    buttonDone.setOnClickListener(
        view -> {
          // The flag is set before any work starts, so a second tap during processing falls
          // through without doing anything.
          if (!isProcessingPhoto) {
            isProcessingPhoto = true;
            progressBar.setVisibility(View.VISIBLE);
            // Any earlier rotator is cancelled and dropped first. Both branches then build a new
            // task with the same current angle and size.
            if (imageRotator != null) {
              imageRotator.cancel(true);
              imageRotator = null;
              // A stored edited path means an earlier edit exists, so the rotation is applied to
              // that edit rather than to the unedited temp file.
              if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                imageRotator =
                    new ImageRotator(
                        originalWidth,
                        originalHeight,
                        rotationDegree,
                        mContext,
                        SharedPreferenceUtils.getPrefsTempFilePath(mContext));
              } else {
                imageRotator =
                    new ImageRotator(
                        originalWidth,
                        originalHeight,
                        rotationDegree,
                        mContext,
                        SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
              }
            } else {
              if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                imageRotator =
                    new ImageRotator(
                        originalWidth,
                        originalHeight,
                        rotationDegree,
                        mContext,
                        SharedPreferenceUtils.getPrefsTempFilePath(mContext));
              } else {
                imageRotator =
                    new ImageRotator(
                        originalWidth,
                        originalHeight,
                        rotationDegree,
                        mContext,
                        SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
              }
            }
            // The serial executor runs AsyncTasks one after another. The result arrives later
            // through imageRotationFinished.
            imageRotator.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
          }
        });

    imageButtonCW.setOnClickListener(
        view -> {

          // Any existing drawing cache of the view is discarded and rebuilt before its rotation
          // changes.
          if (imageViewMain.getDrawingCache() != null) {
            imageViewMain.destroyDrawingCache();
          }

          imageViewMain.buildDrawingCache();

          // The angle climbs in steps of 90 up to 360 and then wraps to 90 instead of 0. Trace:
          // 0→90→180→270→360→90. Mixing in counter-clockwise taps just subtracts, for example
          // 360→270.
          if (rotationDegree < 360) {
            rotationDegree += 90;
          } else {
            rotationDegree = 0;
            rotationDegree += 90;
          }

          imageViewMain.setRotation(rotationDegree);
        });

    imageButtonCCW.setOnClickListener(
        view -> {

          if (imageViewMain.getDrawingCache() != null) {
            imageViewMain.destroyDrawingCache();
          }

          imageViewMain.buildDrawingCache();

          // This mirrors the clockwise case downward. Trace: 0→-90→-180→-270→-360→-90.
          if (rotationDegree > -360) {
            rotationDegree -= 90;
          } else {
            rotationDegree = 0;
            rotationDegree -= 90;
          }

          imageViewMain.setRotation(rotationDegree);
        });
  }

  private void loadImage() {

    RequestOptions requestOptions = new RequestOptions();
    // fitCenter is set on the options object before either branch uses it. Both the file load and
    // the later display load apply it.
    requestOptions.fitCenter();
    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
      try {
        // First pass: decode the file to a Bitmap in a custom target, so its dimensions can be
        // read before anything is shown.
        GlideApp.with(mContext)
            .asBitmap()
            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
            .apply(requestOptions)
            .into(
                new SimpleTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(
                      Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null && !resource.isRecycled()) {
                      originalWidth = resource.getWidth();
                      originalHeight = resource.getHeight();
                      // The view load is skipped if the activity is already finishing, because
                      // Glide should not start a load against a closing screen.
                      if (mContext != null
                          && !((Activity) mContext).isFinishing()
                          && resource != null
                          && !resource.isRecycled()) {
                        try {
                          // Second pass: the decoded bitmap itself is handed to Glide to display
                          // in the main ImageView.
                          GlideApp.with(mContext)
                              .load(resource)
                              .apply(requestOptions)
                              .into(imageViewMain);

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
      try {
        // This branch is the same two-step load as above, but reads the edited temp file. Its
        // inner exceptions are swallowed instead of printed.
        GlideApp.with(mContext)
            .asBitmap()
            .load(new File(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext)))
            .apply(requestOptions)
            .into(
                new SimpleTarget<Bitmap>() {
                  @Override
                  public void onResourceReady(
                      Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null && !resource.isRecycled()) {
                      originalWidth = resource.getWidth();
                      originalHeight = resource.getHeight();
                      if (mContext != null
                          && !((Activity) mContext).isFinishing()
                          && resource != null
                          && !resource.isRecycled()) {
                        try {
                          GlideApp.with(mContext)
                              .load(resource)
                              .apply(requestOptions)
                              .into(imageViewMain);
                        } catch (Exception ignored) {
                          ;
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

  /**
   * These FileUtils and ImageRotator callbacks are required by the implemented interfaces but do
   * nothing here. Only imageRotationFinished affects this screen.
   */
  @Override
  public void onFileTemmporarilySaved() {}

  @Override
  public void onImageFileSaved() {}

  @Override
  public void onFileToBeRotated() {}

  @Override
  public void onBitmapToBeSaved(File pictureFile, boolean animated) {}

  /**
   * The rotator may call this off the main thread, so view and activity changes are posted to the
   * UI thread.
   */
  @Override
  public void imageRotationFinished() {
    ((Activity) mContext)
        .runOnUiThread(
            new Runnable() {
              public void run() {
                progressBar.setVisibility(View.GONE);
                setResult(RESULT_OK);
                RotateActivity.this.finish();
                // The flag is cleared after finish() is requested; it matters only if the activity
                // keeps receiving taps before it closes.
                isProcessingPhoto = false;
              }
            });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Glide's request manager for this activity is told to stop and release its requests. Any
    // exception from that call is printed rather than allowed to escape onDestroy.
    try {
      if (GlideApp.with(this) != null) {
        GlideApp.with(this).onDestroy();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
