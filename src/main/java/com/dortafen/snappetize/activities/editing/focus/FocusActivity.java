/*
 * Lets the user apply a tilt-shift focus blur (none, linear or radial) to the photo being edited,
 * and then save what is shown. onCreate binds the views and listeners, fills the picker with three
 * FocusBlurs entries and loads the current photo. That photo is the edited temp file if its path
 * is stored in preferences, and otherwise the original temp file. Choosing linear or radial starts
 * a background blur task on the serial AsyncTask executor, centred on the middle of the image
 * view's visible area, and its callback loads the blurred temp file into the view. Done saves the
 * view's drawing cache as the edited bitmap, deletes the blurred temp file and returns RESULT_OK,
 * while Cancel and back return RESULT_CANCELED.
 */
package com.dortafen.snappetize.activities.editing.focus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.adapters.focusblurs.FocusBlursRecyclerAdapter;
import com.dortafen.snappetize.datamodels.FocusBlurs;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.UiUtils;
import com.dortafen.snappetize.utils.tiltshift.BlurUtils;
import com.dortafen.snappetize.utils.tiltshift.ImageLinearBlur;
import com.dortafen.snappetize.utils.tiltshift.ImageRadialBlur;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.dortafen.snappetize.utils.SharedPreferenceUtils.getPrefsTempBlurredFilePath;
import static com.dortafen.snappetize.utils.SharedPreferenceUtils.getPrefsTempEditedFilePath;
import static com.dortafen.snappetize.utils.SharedPreferenceUtils.getPrefsTempFilePath;

public class FocusActivity extends AppCompatActivity implements FocusBlursRecyclerAdapter.FocusPickerListener, ImageRadialBlur.ImageBlurCallback, ImageLinearBlur.imageLinearBlurCallback {

    private Context mContext;
    private TextView textViewCancel;
    private Button buttonDone;
    private ImageView imageViewMain;
    /**
     * The most recently started blur tasks, one per kind, kept so that a new selection can cancel
     * the one still running.
     */
    private ImageLinearBlur imageLinearBlur;
    private ImageRadialBlur imageRadialBlur;
    private RecyclerView recyclerView;
    private FocusBlursRecyclerAdapter recyclerAdapter;
    private List<FocusBlurs> focusBlursList;
    private Handler handler;
    /**
     * Pixel size of the bitmap Glide delivered in loadImage. It stays zero until that load
     * completes, and it is passed only to ImageLinearBlur.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * The last entry applied by onFocusBlurTapped.
     */
    private FocusBlurs focusBlurs;
    private ProgressBar progressBar;

    private FileUtils fileUtils;
    private ImageUtils imageUtils;
    private BlurUtils blurUtils;

    // anti spam
    private boolean isProcessingPhoto = false;
    /**
     * The first onFocusBlurTapped call only sets this flag and applies no effect, and every later
     * call applies the chosen blur.
     */
    private boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_focus);

        mContext = this;

        // Created on the main thread in onCreate, so posted runnables run on the UI thread, where
        // adapter updates are allowed.
        handler = new Handler();

        fileUtils = new FileUtils();
        imageUtils = new ImageUtils();
        blurUtils = new BlurUtils();

        progressBar = findViewById(R.id.progressBar);

        // setup toolbar
        UiUtils.setUpToolbar(mContext, "Focus", R.drawable.ic_focus, findViewById(R.id.layout_main));

        // Views are found before listeners and the adapter use them, and the image loads last.
        setUpUiElements();
        setUpUiListeners();
        setUpFocusBlurs();
        loadImage();

    }

    private void setUpUiElements() {
        imageViewMain = findViewById(R.id.image_view_main);
        textViewCancel = findViewById(R.id.textview_cancel);
        buttonDone = findViewById(R.id.button_done);
        recyclerView = findViewById(R.id.recycler_view_focus_options);
    }

    private void setUpUiListeners() {
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a save is in progress, Cancel is ignored.
                if (!isProcessingPhoto) {
                    setResult(Activity.RESULT_CANCELED);
                    FocusActivity.this.finish();
                }
            }
        });
        buttonDone.setOnClickListener((View view) -> {
            if (!isProcessingPhoto) {
                isProcessingPhoto = true;

                // save the displayed bitmap
                if (imageViewMain.getDrawingCache() != null) {
                    // The old cache is dropped so that buildDrawingCache captures what the view
                    // shows now, including any blur. The saved bitmap therefore has the view's
                    // size, not the photo's pixel size.
                    imageViewMain.destroyDrawingCache();
                }
                imageViewMain.buildDrawingCache();
                fileUtils.saveEditedBitmapFile(imageViewMain.getDrawingCache());
                // The blurred intermediate file is deleted once the displayed result has been
                // written out.
                fileUtils.deleteFile(getPrefsTempBlurredFilePath(mContext), mContext);
                setResult(Activity.RESULT_OK);
                FocusActivity.this.finish();

                isProcessingPhoto = false;
            }
        });
    }

    /**
     * Both branches differ only in the source file. Each decodes the file to a bitmap to record
     * its size, then puts that bitmap into imageViewMain with fitCenter. The isFinishing checks
     * keep Glide from starting requests for an activity that is closing.
     */
    private void loadImage() {
        RequestOptions options = new RequestOptions();
        options.fitCenter();
        // Without a stored edited path, the photo from before any edit is used.
        if (getPrefsTempEditedFilePath(mContext) == null) {
            if (mContext == null || ((Activity) mContext).isFinishing()) {
                // do nothing
            } else {
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(getPrefsTempFilePath(mContext)))
                            .apply(options)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null && !resource.isRecycled()) {
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();
                                        if (mContext == null || ((Activity) mContext).isFinishing()) {
                                            // do nothing
                                        } else {
                                            // check if bitmap isrecycled
                                            try {
                                                if (!resource.isRecycled()) {
                                                    // A second Glide request shows the already-decoded
                                                    // bitmap, re-checked for recycling, since the
                                                    // callback can run after the first check.
                                                    GlideApp.with(mContext).load(resource).apply(options).into(imageViewMain);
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
        } else {
            if (mContext == null || ((Activity) mContext).isFinishing()) {
                // do nothing
            } else {
                try {
                    GlideApp.with(mContext)
                            .asBitmap()
                            .load(new File(getPrefsTempEditedFilePath(mContext)))
                            .apply(options)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null && !resource.isRecycled()) {
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();
                                        if (mContext == null || ((Activity) mContext).isFinishing()) {
                                            // do nothing
                                        } else {
                                            // check if bitmap isrecycled
                                            try {
                                                if (!resource.isRecycled()) {
                                                    GlideApp.with(mContext).load(resource).apply(options).into(imageViewMain);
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
    }

    /**
     * Shows the file the blur task wrote at the blurred temp path, replacing whatever
     * imageViewMain was showing.
     */
    private void loadBlurredBitmap() {
        RequestOptions options = new RequestOptions();
        options.fitCenter();
        if (mContext == null || ((Activity) mContext).isFinishing()) {
            // do nothing
        } else {
            try {
                GlideApp.with(mContext)
                        .load(new File(getPrefsTempBlurredFilePath(mContext)))
                        .apply(options)
                        .into(imageViewMain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The order of these three entries sets their positions in the picker: none, then linear, then
     * radial.
     */
    private void setUpFocusBlurs() {
        focusBlursList = new ArrayList<>();

        focusBlursList.add(new FocusBlurs(FocusBlurs.BlurEffect.TILT_SHIFT_NONE));
        focusBlursList.add(new FocusBlurs(FocusBlurs.BlurEffect.TILT_SHIFT_LINEAR));
        focusBlursList.add(new FocusBlurs(FocusBlurs.BlurEffect.TILT_SHIFT_RADIAL));

        recyclerAdapter = new FocusBlursRecyclerAdapter(mContext);
        recyclerAdapter.setData(focusBlursList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void onFocusBlurTapped(FocusBlurs focusBlurs) {
        if (isInitialized) {
            this.focusBlurs = focusBlurs;
            switch (focusBlurs.getBlurEffect()) {
                case TILT_SHIFT_NONE:
                    // A blur still running would show its result over the plain photo.
                    if (imageLinearBlur != null) {
                        imageLinearBlur.cancel(true);
                    }
                    if (imageRadialBlur != null) {
                        imageRadialBlur.cancel(true);
                    }
                    progressBar.setVisibility(View.GONE);
                    // Reloads the unblurred source so that a previous blur disappears from the
                    // view.
                    loadImage();
                    break;
                case TILT_SHIFT_LINEAR:
                    startLinearBlur();
                    break;
                case TILT_SHIFT_RADIAL:
                    startRadialBlur();
                    break;
                default:
                    break;
            }
        } else {
            isInitialized = true;
        }
        // Refreshes the picker on the next loop turn, after this tap has been handled.
        // removeCallbacksAndMessages then clears any other pending posts, so three quick taps
        // queued before the first runs yield a single refresh.
        handler.post(new Runnable() {
            @Override
            public void run() {
                recyclerAdapter.notifyDataSetChanged();
                handler.removeCallbacksAndMessages(null);
            }
        });
    }

    /**
     * The focus point is the centre of the view's visible rect in view coordinates. For a fully
     * visible 1080x800 view the rect is (0,0,1080,800), so the focus is (540,400).
     */
    private void startLinearBlur() {
        progressBar.setVisibility(View.VISIBLE);

        Rect visibleRect = new Rect();
        imageViewMain.getLocalVisibleRect(visibleRect);
        int blurFocusPX = visibleRect.centerX();
        int blurFocusPY = visibleRect.centerY();

        // An AsyncTask instance can execute only once, so each tap builds a new task. An existing
        // one is cancelled first so that its result does not replace the newer blur.
        if (imageLinearBlur != null) {
            imageLinearBlur.cancel(true);

            imageLinearBlur = null;
            if (getPrefsTempEditedFilePath(mContext) == null) {
                imageLinearBlur = new ImageLinearBlur(blurFocusPX, blurFocusPY, originalWidth, originalHeight, imageViewMain.getWidth(), imageViewMain.getHeight(), getPrefsTempFilePath(mContext), mContext);
            } else {
                imageLinearBlur = new ImageLinearBlur(blurFocusPX, blurFocusPY, originalWidth, originalHeight, imageViewMain.getWidth(), imageViewMain.getHeight(), getPrefsTempEditedFilePath(mContext), mContext);
            }
        } else {
            if (getPrefsTempEditedFilePath(mContext) == null) {
                imageLinearBlur = new ImageLinearBlur(blurFocusPX, blurFocusPY, originalWidth, originalHeight, imageViewMain.getWidth(), imageViewMain.getHeight(), getPrefsTempFilePath(mContext), mContext);
            } else {
                imageLinearBlur = new ImageLinearBlur(blurFocusPX, blurFocusPY, originalWidth, originalHeight, imageViewMain.getWidth(), imageViewMain.getHeight(), getPrefsTempEditedFilePath(mContext), mContext);
            }
        }
        // On SERIAL_EXECUTOR the app's AsyncTasks run one at a time, so a new blur starts only
        // after earlier queued tasks finish or cancel.
        imageLinearBlur.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Same flow as startLinearBlur, but the radial task gets the view size and focus point and not
     * the original bitmap size.
     */
    private void startRadialBlur() {
        progressBar.setVisibility(View.VISIBLE);

        Rect visibleRect = new Rect();
        imageViewMain.getLocalVisibleRect(visibleRect);
        int blurFocusPX = visibleRect.centerX();
        int blurFocusPY = visibleRect.centerY();

        if (imageRadialBlur != null) {
            imageRadialBlur.cancel(true);

            imageRadialBlur = null;
            if (getPrefsTempEditedFilePath(mContext) == null) {
                imageRadialBlur = new ImageRadialBlur(imageViewMain.getWidth(), imageViewMain.getHeight(), mContext, getPrefsTempFilePath(mContext), blurFocusPX, blurFocusPY);
            } else {
                imageRadialBlur = new ImageRadialBlur(imageViewMain.getWidth(), imageViewMain.getHeight(), mContext, getPrefsTempEditedFilePath(mContext), blurFocusPX, blurFocusPY);
            }
        } else {
            if (getPrefsTempEditedFilePath(mContext) == null) {
                imageRadialBlur = new ImageRadialBlur(imageViewMain.getWidth(), imageViewMain.getHeight(), mContext, getPrefsTempFilePath(mContext), blurFocusPX, blurFocusPY);
            } else {
                imageRadialBlur = new ImageRadialBlur(imageViewMain.getWidth(), imageViewMain.getHeight(), mContext, getPrefsTempEditedFilePath(mContext), blurFocusPX, blurFocusPY);
            }
        }
        imageRadialBlur.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops any pending picker refresh so that none runs while the activity is stopped.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void imageBlurFinished() {
        // The radial callback carries no success flag, so the blurred file is always loaded.
        loadBlurredBitmap();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        FocusActivity.this.finish();
    }

    @Override
    public void imageLinearBlurFinished(Boolean success) {
        // On failure the user is told, and the unblurred source is shown again in place of a
        // possibly stale blurred file.
        if (success) {
            loadBlurredBitmap();
        } else {
            UiUtils.makeToast(mContext, "Sorry, an error occurred please try again");
            loadImage();
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Releases the Glide request manager for this activity as the activity is destroyed.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
