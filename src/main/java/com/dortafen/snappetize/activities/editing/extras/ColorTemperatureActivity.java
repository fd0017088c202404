/*
 * Lets the user shift the color temperature of the working photo with a slider and saves the
 * result. loadImage decodes the edited temp photo, or the plain temp photo if none is recorded,
 * into a bitmap so it can record its size, then shows that bitmap in the preview. Moving the
 * slider maps its position to -100..100 and displays the number. Releasing it puts a color filter
 * from ImageUtils on the preview. Done passes that filter, the recorded size and the same source
 * path to a ColorFilterSaver task, and this activity's callback finishes with RESULT_OK.
 * isProcessingPhoto blocks Done and Cancel while the save runs.
 */
package com.dortafen.snappetize.activities.editing.extras;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ColorTemperatureActivity extends AppCompatActivity implements ColorFilterSaver.colorFilterSaverCallback {

    /**
     * The temperature value, from -100 to 100.
     */
    private float temperatureProgress;

    /**
     * Holds the current save task. A new save cancels any earlier task before starting its own.
     */
    private ColorFilterSaver colorFilterSaver;

    private Context mContext;
    private ImageView imageViewMain;
    private TextView textViewCancel, textViewTemperatureValue;
    private Button buttonDone;
    private ProgressBar progressBar;
    private SeekBar seekBarTemperature;

    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    /**
     * Size of the bitmap decoded in loadImage, passed to ColorFilterSaver. Both values stay 0
     * until that load delivers a bitmap.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * Set by Done and cleared only in onImageProcessingFinished. While it is true, Cancel and
     * further Done taps are ignored.
     */
    private boolean isProcessingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_temperature);

        mContext = this;
        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();

        UiUtils.setUpToolbar(mContext, "Temperature", R.drawable.ic_temperature, findViewById(R.id.layout_main));

        setUpUiElements();
        setUpUiListeners();
        setUpSeekbarListener();
        loadImage();
    }

    private void setUpUiElements() {
        progressBar = findViewById(R.id.progressBar);
        seekBarTemperature = findViewById(R.id.seekbar_contrast);
        // This max is overwritten with 200 by setUpSeekbarListener, which onCreate calls right
        // after.
        seekBarTemperature.setMax(100);
        textViewTemperatureValue = findViewById(R.id.textview_contrast_value);
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
    }

    private void setUpUiListeners() {
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancels unless we're in the middle of processing the image
                if(!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        buttonDone.setOnClickListener(view -> {
            if(!isProcessingPhoto) {
                isProcessingPhoto = true;
                // Checks the same preference as loadImage, so the filter is saved against the file
                // the preview came from. getColorFilter returns null if the slider was never
                // released.
                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
                    saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                } else {
                    saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                }
            }
        });
    }

    private void setUpSeekbarListener() {

        // 200 steps give one step per unit across -100..100. The midpoint 100 maps to 0. It is set
        // before the listener is attached, so no callback fires for it, and temperatureProgress
        // keeps its default of 0.
        seekBarTemperature.setMax(200);
        seekBarTemperature.setProgress(seekBarTemperature.getMax() / 2);

        seekBarTemperature.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..200 to -100..100. For example, 150 becomes 50 and 0 becomes
                // -100.
                temperatureProgress = -100 + (progress * 1);
                Log.e("TAG", "Temp Progress: " + temperatureProgress);
                // %.0f prints no decimals, so -25.0 shows as "-25".
                textViewTemperatureValue.setText(String.format("%.0f", temperatureProgress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The filter is rebuilt only when the finger lifts, not on every step, so
                // ImageUtils runs once per drag. The int cast loses nothing because the value is
                // always whole.
                imageViewMain.setColorFilter(imageUtils.setColorTemperature((int) temperatureProgress));
            }
        });
    }

    private void saveFilteredImage(final ColorFilter colorFilter, final String filePath) {
        // Stays visible from here on; the screen closes when the save reports back.
        progressBar.setVisibility(View.VISIBLE);
        if (colorFilterSaver == null) {
            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath, colorFilter);
            // SERIAL_EXECUTOR runs AsyncTasks one at a time, in the order they were submitted.
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // cancel(true) asks the earlier task to stop, interrupting its thread if it is
            // running. The replacement then starts with the latest filter and path.
            colorFilterSaver.cancel(true);
            colorFilterSaver = null;
            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath, colorFilter);
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void loadImage() {
        progressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions();
        // The same options are used for the bitmap decode and for the display load.
        requestOptions.fitCenter();

        //loads edited file if we already edited the photo, otherwise loads the regular temp file
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            // Loads are not started for a finishing activity. The check repeats inside the
            // callback because the activity may begin finishing while the decode runs.
            if(mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    // A SimpleTarget receives the decoded bitmap instead of a view, so its size
                    // can be stored before display. If no temp path is stored, new File(null)
                    // throws a NullPointerException; the catch below prints it and the preview
                    // stays empty.
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        if (!resource.isRecycled()) {
                                            originalWidth = resource.getWidth();
                                            originalHeight = resource.getHeight();

                                            if(mContext != null && !((Activity) mContext).isFinishing()) {
                                                if (!resource.isRecycled()) {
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
                                            // The bar is hidden only after a usable bitmap has
                                            // arrived.
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if(mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    // Same two-step load as the branch above, but reading the edited temp file
                    // recorded by an earlier edit.
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext)))
                            .apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        if (!resource.isRecycled()) {
                                            originalWidth = resource.getWidth();
                                            originalHeight = resource.getHeight();

                                            if (mContext != null && !((Activity) mContext).isFinishing()) {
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
                                            progressBar.setVisibility(View.GONE);
                                        }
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
        setResult(Activity.RESULT_OK);
        finish();
        isProcessingPhoto = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this activity's Glide requests. Any exception is printed so teardown continues.
        try {
            if(GlideApp.with(ColorTemperatureActivity.this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
