/*
 * Adjusts the saturation of the working photo with a slider and saves the outcome. loadImage reads
 * the edited temp photo, or the plain temp photo if no edited one is recorded. It decodes that
 * photo to a bitmap to store its width and height, then shows it in the preview. The slider value,
 * centred at 0 within -100..100, becomes a saturation ColorFilter on the preview when the user
 * releases it. Done sends that filter, the stored size and the matching source path to a
 * ColorFilterSaver task. The activity's callback then returns RESULT_OK and closes, and
 * isProcessingPhoto keeps Done and Cancel inert in the meantime.
 */
package com.dortafen.snappetize.activities.editing.extras;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class SaturationActivity extends AppCompatActivity implements ColorFilterSaver.colorFilterSaverCallback {

    /**
     * Slider position shifted into -100..100, where 0 is the slider's centre.
     */
    private float saturationProgress;

    /**
     * Current save task. It is replaced on each save, and the old one is cancelled first.
     */
    private ColorFilterSaver colorFilterSaver;

    private Context mContext;
    private ImageView imageViewMain;
    private TextView textViewCancel, textViewSaturation;
    private Button buttonDone;
    private ProgressBar progressBar;
    private SeekBar seekBarSaturation;

    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    /**
     * Width and height of the bitmap decoded in loadImage, used by the saver. Both are 0 until
     * that decode completes.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * Raised by Done and lowered only by onImageProcessingFinished. While it is raised, Cancel and
     * repeat Done taps have no effect.
     */
    private boolean isProcessingPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saturation);

        mContext = this;
        imageUtils = new ImageUtils();
        fileUtils = new FileUtils();

        UiUtils.setUpToolbar(mContext, "Saturation", R.drawable.ic_saturation, findViewById(R.id.layout_main));

        setUpUiElements();
        setUpUiListeners();
        setUpSeekbarListener();
        loadImage();
    }

    private void setUpUiElements() {
        progressBar = findViewById(R.id.progressBar);
        seekBarSaturation = findViewById(R.id.seekbar_brightness);
        textViewSaturation = findViewById(R.id.textview_brightness_value);
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);

        // setUpSeekbarListener, called next in onCreate, raises this max to 200.
        seekBarSaturation.setMax(100);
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
                // Uses the same preference test as loadImage, so the saver works on the file the
                // preview shows. The filter is null if the slider has never been released.
                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
                    saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext));
                } else {
                    saveFilteredImage(imageViewMain.getColorFilter(), SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                }
            }
        });
    }

    private void setUpSeekbarListener() {

        seekBarSaturation.setMax(200);
        // The centre position. It is set before the listener exists, so onProgressChanged doesn't
        // run for it, and saturationProgress keeps its default of 0.
        seekBarSaturation.setProgress(100);

        seekBarSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //maps progress to a range of -100 to 100
                saturationProgress = progress - 100;

                // For example, progress 40 gives -60, displayed as "-60". Progress 200 gives 100.
                textViewSaturation.setText(String.format("%.0f", saturationProgress));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Built only when the finger lifts, from the last value stored in
                // onProgressChanged, so ImageUtils runs once per drag rather than per step.
                imageViewMain.setColorFilter(imageUtils.saturationColorFilter(saturationProgress));
            }
        });
    }

    private void saveFilteredImage(final ColorFilter colorFilter, final String filePath) {
        // Left visible; the activity closes when the saver calls back.
        progressBar.setVisibility(View.VISIBLE);
        if (colorFilterSaver == null) {
            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath, colorFilter);
            // SERIAL_EXECUTOR makes AsyncTasks run one after another rather than in parallel.
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            // Asks the earlier task to stop, interrupting it if it is running, before a new task
            // starts with the current filter and path.
            colorFilterSaver.cancel(true);
            colorFilterSaver = null;
            colorFilterSaver = new ColorFilterSaver(mContext, originalWidth, originalHeight, imageUtils, fileUtils, filePath, colorFilter);
            colorFilterSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    private void loadImage() {
        progressBar.setVisibility(View.VISIBLE);

        RequestOptions requestOptions = new RequestOptions();
        // Applied to both the bitmap decode and the display load.
        requestOptions.fitCenter();

        //loads edited file if we already edited the photo, otherwise loads the regular temp file
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            // Skips loading once the activity is finishing. The same test is made again in the
            // callback, since finishing can start while decoding.
            if(mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    // Decodes into a SimpleTarget so the bitmap's size can be stored before it is
                    // displayed. A null temp path makes new File throw a NullPointerException,
                    // which the catch prints, leaving the preview empty.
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
                                            // Hidden only once a usable bitmap has been received.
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
            // Same sequence as the branch above, reading the edited temp file instead.
            if(mContext != null && !((Activity) mContext).isFinishing()) {
                try {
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
        // Releases Glide requests tied to this activity. Exceptions are printed so onDestroy
        // finishes.
        try {
            if(GlideApp.with(SaturationActivity.this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
