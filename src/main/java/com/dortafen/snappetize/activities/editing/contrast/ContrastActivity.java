/*
 * Lets the user preview a contrast change on the working photo and, when Done is tapped, passes
 * the image view's color filter to a background ColorFilterSaver. The flow matches the brightness
 * screen. loadImage picks the edited temp file from shared preferences if present, else the
 * original, then stores the bitmap's size and displays it. Dragging the slider only updates the
 * label; releasing it applies a contrast filter to the view, and Done saves whatever filter the
 * view holds. The saver's callback onImageProcessingFinished returns RESULT_OK and finishes, while
 * Cancel returns RESULT_CANCELED.
 */
package com.dortafen.snappetize.activities.editing.contrast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.ColorFilterSaver;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.io.File;

public class ContrastActivity extends AppCompatActivity implements ColorFilterSaver.colorFilterSaverCallback{
    private Context mContext;

    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    private ProgressBar progressBar;
    private SeekBar seekBarContrast;
    private ImageView imageViewMain;
    private TextView textViewCancel, textViewContrastValue;
    private Button buttonDone;

    private ColorFilterSaver colorFilterSaver;

    /**
     * Contrast in -100..100, taken from slider progress minus 100; stays 0 until the slider first
     * moves.
     */
    private float contrastProgress;
    /**
     * Size of the bitmap decoded in loadImage; 0 until that decode succeeds, and passed unchanged
     * to the saver.
     */
    private int originalWidth, originalHeight;

    /**
     * Guards Done and Cancel while a save is running.
     */
    private boolean isProcessingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contrast);
        mContext = this;

        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();

        UiUtils.setUpToolbar(mContext, "Contrast", R.drawable.ic_contrast, findViewById(R.id.layout_main));
        setUpUiElements();
        setUpUiListeners();
        setUpSeekbarListener();

        loadImage();
    }

    private void setUpUiElements(){
        progressBar = findViewById(R.id.progressBar);
        seekBarContrast = findViewById(R.id.seekbar_contrast);
        // setUpSeekbarListener runs later in onCreate and sets 200, so the working range is
        // 0..200.
        seekBarContrast.setMax(100);
        textViewContrastValue = findViewById(R.id.textview_contrast_value);
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
    }

    private void setUpUiListeners(){
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is ignored once a save has begun.
                if (isProcessingPhoto){
                    return;
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        buttonDone.setOnClickListener((view) -> {
            if (isProcessingPhoto){
                return;
            }

            isProcessingPhoto = true;

            // Saves to the file loadImage displayed: the edited temp path if stored, otherwise the
            // original temp path. The filter is null if the slider was never released.
            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null){
                saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
            } else {
                saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempFilePath(mContext));
            }
        });
    }

    private void setUpSeekbarListener(){
        seekBarContrast.setMax(200);
        // Middle of 0..200, contrast 0. This runs before the listener is set, so neither
        // contrastProgress nor the label is updated by it.
        seekBarContrast.setProgress(100);
        seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e("TAG", "Progress is: " + progress);
                // Seekbar range 0..200 maps to contrast -100..100
                contrastProgress = progress-100;
                Log.e("TAG", "Contrast Progress: " + contrastProgress);
                textViewContrastValue.setText(String.format("%.0f", contrastProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The int cast loses nothing, because contrastProgress always holds a whole number
                // from progress-100.
                imageViewMain.setColorFilter(imageUtils.contrastColorFilter((int) contrastProgress));
            }
        });
    }

    /**
     * Shows the spinner, cancels and drops any saver still held, then starts a new
     * ColorFilterSaver on AsyncTask's serial executor. It passes the decoded size, the filter and
     * the target path.
     */
    private void saveFilteredImage(final ColorFilter colorFilter, final String tempFilePath){
        progressBar.setVisibility(View.VISIBLE);

        if (colorFilterSaver == null) {
            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, tempFilePath, colorFilter);
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            colorFilterSaver.cancel(true);
            colorFilterSaver = null;

            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, tempFilePath, colorFilter);
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Decodes the chosen temp file as a bitmap into a SimpleTarget. With no size given, that
     * target requests the original size, so the stored width and height are the full decoded size.
     * The bitmap is then loaded into imageViewMain with fitCenter. Both branches are identical
     * apart from the file they read.
     */
    private void loadImage(){
        progressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.fitCenter();

        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null){
            // No request is started once the activity is finishing, and exceptions from starting
            // it are caught and printed.
            if (mContext != null && !((Activity)mContext).isFinishing()) {
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // A null or recycled bitmap leaves the size at 0 and the
                                    // spinner showing.
                                    if (resource != null && !resource.isRecycled()){
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();

                                        // Checked again because the decode finishes later, when
                                        // the activity may already be finishing.
                                        if (mContext != null && !((Activity)mContext).isFinishing()) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    GlideApp.with(mContext)
                                                            .load(resource)
                                                            .apply(requestOptions)
                                                            .into(imageViewMain);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                        // Runs once the display load has been requested, not after
                                        // it completes.
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (mContext != null && !((Activity)mContext).isFinishing()) {
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null && !resource.isRecycled()){
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();

                                        if (mContext != null && !((Activity)mContext).isFinishing()) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    GlideApp.with(mContext)
                                                            .load(resource)
                                                            .apply(requestOptions)
                                                            .into(imageViewMain);
                                                } catch (Exception e) {

                                                }
                                            }
                                        }
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onImageProcessingFinished() {
        // Called by ColorFilterSaver: returns success to the caller and finishes.
        setResult(RESULT_OK);
        finish();

        isProcessingPhoto = false;
    }

    @Override
    protected void onDestroy() {
        // Stops this activity's Glide requests. Any exception Glide throws here is caught and
        // printed, not propagated.
        super.onDestroy();
        try {
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }
}
