/*
 * Lets the user preview a brightness change on the working photo and, on Done, hands the chosen
 * color filter to a background ColorFilterSaver task. onCreate wires the views and listeners, then
 * calls loadImage. loadImage reads the edited temp file if shared preferences hold one, otherwise
 * the original temp file, records the decoded bitmap's size and shows it. While the slider is
 * dragged only the number changes; the filter is set on the image view when the touch ends, and
 * Done reads it back from that view. The saver calls back onImageProcessingFinished, which returns
 * RESULT_OK and closes, while Cancel returns RESULT_CANCELED.
 */
package com.dortafen.snappetize.activities.editing.brightness;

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

public class BrightnessActivity extends AppCompatActivity implements ColorFilterSaver.colorFilterSaverCallback{
    private Context mContext;

    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    private ProgressBar progressBar;
    private SeekBar seekBarBrightness;
    private ImageView imageViewMain;
    private TextView textViewCancel, textViewBrightness;
    private Button buttonDone;

    private ColorFilterSaver colorFilterSaver;

    /**
     * Slider value mapped to -100..100. It starts at the float default 0, which matches the middle
     * slider position 100, because that position is set before the listener exists.
     */
    private float brightnessProgress;
    /**
     * Pixel size of the bitmap decoded in loadImage, handed to the saver; both stay 0 until a load
     * succeeds.
     */
    private int originalWidth, originalHeight;

    /**
     * Set by Done; while true, Cancel and further Done taps are ignored.
     */
    private boolean isProcessingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brightness);
        mContext = this;

        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();

        UiUtils.setUpToolbar(mContext, "Brightness", R.drawable.ic_brightness, findViewById(R.id.layout_main));
        // Must run before the listener setup, since those methods use the views these calls look
        // up.
        setUpUiElements();
        setUpUiListeners();
        setUpSeekbarListener();

        loadImage();
    }

    private void setUpUiElements(){
        progressBar = findViewById(R.id.progressBar);
        seekBarBrightness = findViewById(R.id.seekbar_brightness);
        textViewBrightness = findViewById(R.id.textview_brightness_value);
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
    }

    private void setUpUiListeners(){
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once Done has started a save, Cancel does nothing.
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

            // Targets the same path loadImage read: the edited temp file when one is stored, else
            // the original temp file. getColorFilter gives null if the slider was never released,
            // since only onStopTrackingTouch sets a filter.
            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null){
                saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
            } else {
                saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempFilePath(mContext));
            }
        });
    }

    private void setUpSeekbarListener(){
        seekBarBrightness.setMax(200);
        // getMax()/2 is 100, mapped value 0. onProgressChanged is not called for it because the
        // listener is attached afterwards, so the label is not updated here.
        seekBarBrightness.setProgress(seekBarBrightness.getMax()/2);
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seekbar range 0..200 maps to brightness -100..100
                brightnessProgress = -100+(progress*1);
                // %.0f prints a whole number; for example, progress 63 gives -37.0, shown as
                // "-37".
                textViewBrightness.setText(String.format("%.0f", brightnessProgress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("TAG", "Brightness Progress: " + brightnessProgress);
                // The filter is rebuilt only when the finger lifts, not on each drag step.
                imageViewMain.setColorFilter(imageUtils.brightnessColorFilter(brightnessProgress));
            }
        });
    }

    /**
     * Shows the spinner and starts a ColorFilterSaver on AsyncTask's serial executor. The saver
     * gets the loaded bitmap's size, so a save started before loadImage succeeds passes 0 by 0. An
     * earlier saver held in the field is cancelled and dropped first, so the field only ever
     * refers to the latest task.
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

    @Override
    public void onImageProcessingFinished() {
        // ColorFilterSaver's callback: reports success to the caller and closes the activity.
        setResult(RESULT_OK);
        finish();

        isProcessingPhoto = false;
    }

    /**
     * Loads through Glide in two steps. First the file is decoded as a bitmap into a SimpleTarget,
     * which by default asks for the original size, so originalWidth and originalHeight are the
     * full decoded size. Then that bitmap is loaded into imageViewMain, where fitCenter scales it
     * to the view. The two branches differ only in which temp path they read.
     */
    private void loadImage(){
        progressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.fitCenter();

        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null){
            // Skips the load once the activity is finishing; exceptions from starting the Glide
            // request are caught and printed.
            if (mContext != null && !((Activity)mContext).isFinishing()) {
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // If the bitmap is null or recycled, no size is recorded and
                                    // the spinner stays visible.
                                    if (resource != null && !resource.isRecycled()){
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();

                                        // The activity may have begun finishing while the decode
                                        // ran, so the check is repeated before the second load.
                                        if (mContext != null && !((Activity)mContext).isFinishing()) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    GlideApp.with(mContext)
                                                            .load(resource)
                                                            .apply(requestOptions)
                                                            .into(imageViewMain);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        // Hidden after the second load is only requested, not when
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
    protected void onDestroy() {
        // Stops Glide requests tied to this activity. The try keeps any exception thrown by Glide
        // here from escaping onDestroy.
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
