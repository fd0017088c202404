/*
 * Lets the user place stickers, some of them animated GIFs, over the temp image whose path is kept
 * in shared preferences, then renders the result and saves it. Sticker choices come from two
 * single reads of a Firebase "stickers" node, merged and sorted by order into a horizontal grid; a
 * tap downloads the sticker on a worker thread and adds it to motionView as an entity. Done starts
 * either one StickerSaver for a static result or a chain of 30 AnimatedStickerSaver tasks run one
 * after another, whose frame files a SaveAsGifAsync joins into a GIF. The isProcessingPhoto flag,
 * frameCount, saveCount, stickerSaverList and frameFilePaths are shared by the click handlers and
 * the saver callbacks, and they are reset at the start of every save. A static save closes the
 * screen with RESULT_OK, while an animated save ends in a dialog that either stays here or opens
 * the share screen.
 */
package com.dortafen.snappetize.activities.editing.stickers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dortafen.snappetize.NegativeCustomDialog;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.extras.FacebookLoginActivity;
import com.dortafen.snappetize.activities.share.AnimatedShareActivity;
import com.dortafen.snappetize.adapters.stickers.AnimatedStickerRecyclerAdapter;
import com.dortafen.snappetize.datamodels.Layer;
import com.dortafen.snappetize.datamodels.Stickers;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.AnimatedStickerSaver;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SaveAsGifAsync;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.StickerSaver;
import com.dortafen.snappetize.utils.ThemeUtil;
import com.dortafen.snappetize.utils.UiUtils;
import com.dortafen.snappetize.widget.AnimatedMotionView;
import com.dortafen.snappetize.widget.entity.AnimatedImageEntity;
import com.dortafen.snappetize.widget.entity.MotionEntity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Implements the grid adapter's tap listener and the callback interfaces of the savers, FileUtils,
 * the GIF writer and the share dialog; the overrides further down are this screen's side of those
 * contracts.
 */
public class AnimatedStickerActivity extends AppCompatActivity implements AnimatedStickerRecyclerAdapter.StickerListener, StickerSaver.stickerSaverCallback,
        AnimatedStickerSaver.AnimatedStickerSaverCallback, FileUtils.FileUtilsCallbacks, SaveAsGifAsync.SaveAsGifAsyncCallback, NegativeCustomDialog.NegativeCustomDialogCallbacks {
    /**
     * Two-row horizontal grid of sticker choices, shown while the panel is expanded or being
     * dragged and hidden when it collapses.
     */
    private RecyclerView stickerRecyclerView;
    /**
     * Created anew after each completed Firebase load and null until the first one finishes.
     */
    private AnimatedStickerRecyclerAdapter stickerRecyclerAdapter;
    /**
     * Holds the sticker grid; its state decides which of the two Cancel/Done pairs is on screen.
     */
    SlidingUpPanelLayout slidingUpPanelLayout;
    private ProgressBar progressBar;
    /**
     * Holds the placed sticker entities; every saver is handed this view, and its locked, animated
     * and thumbnail checks decide which path Done takes.
     */
    AnimatedMotionView motionView;
    private ImageView imageViewMain;
    /**
     * Drop target for removing stickers; shown whenever a sticker is added, hidden when none
     * remain or when a save starts.
     */
    ImageView imageViewDelete;
    private TextView textViewCancel;
    private TextView textViewSlidingPanelCancel;
    /**
     * The main bar's Done and the panel's Done run the same steps; only one of the two is visible
     * and enabled at a time.
     */
    private Button buttonDone;
    private Button buttonSlidingPanelDone;
    /**
     * Holds the most recently decoded GIF from any tap; entities get their own per-tap instance
     * rather than this field.
     */
    GifDrawable gifDrawable;
    /**
     * Set to this activity as the first step of onCreate; the casts to Activity further down rely
     * on it being the activity itself.
     */
    Context mContext;

    /**
     * Number of frame captures per animated save; with 20 ms between ticks, 30 captures span at
     * least 29 × 20 = 580 ms of the animation.
     */
    private final static int FRAME_LIMIT = 30;

    /**
     * Filled by the Firebase reads, unlocked stickers first and locked ones appended, then sorted
     * by order.
     */
    private List<Stickers> stickersList;
    /**
     * Static-save task; any previous instance is cancelled and replaced on each static Done, since
     * an AsyncTask can run only once.
     */
    private StickerSaver stickerSaver;
    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    private Toolbar toolbar;
    private TextView textViewToolbarTitle;
    private ImageView imageViewToolbarIcon;

    /**
     * Built once in onCreate and shown after each finished GIF.
     */
    private NegativeCustomDialog mShareAppDialog;

    /**
     * Set when a save starts and cleared when it ends; while true, both Cancel views ignore
     * presses and Done starts no new save.
     */
    private Boolean isProcessingPhoto = false;

    /**
     * Pixel size of the bitmap Glide hands back in loadImage; passed to every saver and to the GIF
     * writer, and still 0 if Done is pressed before that load completes.
     */
    private int originalWidth;
    private int originalHeight;

    /**
     * GIF written by the last animated save, kept so the share button can pass its path on.
     */
    private File animatedGifFile;

    /**
     * Latest GIF writer task, held so a later run can cancel it before starting a new one.
     */
    private SaveAsGifAsync saveAsGifAsync;

    /**
     * Frame savers in capture order; the entry at index saveCount is the one that runs next.
     */
    private List<AnimatedStickerSaver> stickerSaverList;

    /**
     * Index of the saver now running; advanced on the UI thread each time a frame file is
     * reported.
     */
    private int saveCount = 0;

    /**
     * Frame capture tick, built on the first animated save and reused by later ones; it reads the
     * fields on each run, so reuse picks up the counters reset by Done.
     */
    private Runnable stickerSaverRunnable;

    /**
     * Created in onCreate on the main thread, so every tick runs on the UI thread, where
     * motionView may be read.
     */
    private Handler animatedStickerSaveHandler;

    /**
     * Ticks run so far in the current capture; the chain stops reposting once it reaches
     * FRAME_LIMIT.
     */
    private int frameCount = 0;

    /**
     * Paths of written frame files in the order they were reported, handed as a whole to the GIF
     * writer.
     */
    private List<String> frameFilePaths;

    /**
     * Both reads in getStickerUrlFromFirebase use this same "stickers" reference.
     */
    private DatabaseReference databaseReference;

    /**
     * Views are bound before prepareStickers because the Firebase read shows progressBar at once
     * and later fills stickerRecyclerView; the save lists and handler come last because only Done
     * presses and saver callbacks use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animated_sticker);
        mContext = this;
        imageUtils = new ImageUtils();
        fileUtils = new FileUtils(mContext);
        databaseReference = FirebaseDatabase.getInstance().getReference().child("stickers");
        // One dialog instance serves every animated save; its two buttons arrive as
        // onNegativePressed and onPositivePressed.
        mShareAppDialog = NegativeCustomDialog.newInstance("Successfully saved to photos!",
                "Do you want to share it to social media?", "Cancel", "Share");
        setUpUiElements();
        prepareStickers();
        UiUtils.setUpToolbar(mContext, "Stickers", R.drawable.ic_sticker, findViewById(R.id.layout_main));
        // Starts with the panel open, so the sticker grid is the first thing offered.
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        loadImage();
        // These are created before any Done press can happen, so the click handlers and saver
        // callbacks can clear and fill them without null checks.
        stickerSaverList = new ArrayList<>();
        frameFilePaths = new ArrayList<>();
        animatedStickerSaveHandler = new Handler();
    }

    private void setUpToolbar() {
        toolbar = findViewById(R.id.toolbar);
        textViewToolbarTitle = findViewById(R.id.textview_title);
        imageViewToolbarIcon = findViewById(R.id.image_view_title_icon);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.btn_back_purple_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ThemeUtil.tintToolbarNavigationIcon(this, toolbar,
                ContextCompat.getColor(this, R.color.baseColorFilterSolo));

        imageViewToolbarIcon.setImageResource(R.drawable.ic_sticker);
        textViewToolbarTitle.setText("Stickers");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Binds the views and wires both Cancel/Done pairs, the drag-to-trash check on motionView and
     * the panel state listener.
     */
    private void setUpUiElements() {
        progressBar = findViewById(R.id.progressBar);
        slidingUpPanelLayout = findViewById(R.id.slidePanelLayout);
        imageViewMain = findViewById(R.id.main_image);
        motionView = findViewById(R.id.main_motion_view);
        stickerRecyclerView = findViewById(R.id.recycler_view_stickers);
        imageViewDelete = findViewById(R.id.image_view_trashbin);
        textViewCancel = findViewById(R.id.textview_cancel);
        textViewSlidingPanelCancel = findViewById(R.id.textview_cancel_slide_panel);
        buttonDone = findViewById(R.id.button_done);
        buttonSlidingPanelDone = findViewById(R.id.button_done_slide_panel);
        // With horizontal orientation the span count of 2 means two rows that scroll sideways.
        stickerRecyclerView.setLayoutManager(
                new GridLayoutManager(mContext, 2, RecyclerView.HORIZONTAL, false));

        // Leaves with RESULT_CANCELED, but presses while a save is running are ignored so the save
        // can still report back.
        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Same rule for the Cancel shown while the panel is open.
        textViewSlidingPanelCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isProcessingPhoto) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        // Has two outer branches that differ only in a sign-in gate: when motionView reports a
        // locked sticker and no Firebase user is signed in, the login screen opens instead of
        // saving. Otherwise the counters and lists are reset and one of three paths follows: an
        // animated frame capture, a single static save, or an immediate exit when there is no
        // thumbnail.
        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (motionView.checkIfHasLockedSticker()) {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        if (!isProcessingPhoto) {
                            // Reset before any saver is queued so indices and paths from a
                            // previous run cannot leak into this one; runStickerSaver starts at
                            // index 0 of a freshly cleared list.
                            frameCount = 0;
                            saveCount = 0;
                            frameFilePaths.clear();
                            isProcessingPhoto = true;
                            stickerSaverList.clear();
                            if (motionView.getThumbnailImage() != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                imageViewDelete.setVisibility(View.GONE);
                                if (motionView.checkIfHasAnimatedSticker()) {
                                    // Drops ticks still queued from an earlier capture so two
                                    // chains never feed the same list at once.
                                    animatedStickerSaveHandler.removeCallbacksAndMessages(null);
                                    if (stickerSaverRunnable == null) {
                                        // Each tick builds a new AnimatedStickerSaver from the
                                        // current motionView and queues it without running it;
                                        // rendering happens later, one saver at a time. Trace: run
                                        // 1 adds saver 0 and frameCount becomes 1, below 30, so it
                                        // reposts after 20 ms; run 30 adds saver 29, frameCount
                                        // becomes 30 and runStickerSaver starts saver 0.
                                        stickerSaverRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Prefers the edited temp file when one is recorded,
                                                // else the original temp file; loadImage makes the
                                                // same choice, so savers work on the image shown on
                                                // screen.
                                                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                                    AnimatedStickerSaver animatedStickerSaver
                                                            = new AnimatedStickerSaver(mContext, originalWidth,
                                                            originalHeight, imageUtils, fileUtils,
                                                            SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                                    stickerSaverList.add(animatedStickerSaver);
                                                } else {
                                                    AnimatedStickerSaver animatedStickerSaver
                                                            = new AnimatedStickerSaver(mContext, originalWidth,
                                                            originalHeight, imageUtils, fileUtils,
                                                            SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                                    stickerSaverList.add(animatedStickerSaver);
                                                }
                                                frameCount++;
                                                // Compared after the increment, so exactly
                                                // FRAME_LIMIT savers are queued before the chain
                                                // stops.
                                                if (frameCount < FRAME_LIMIT) {
                                                    animatedStickerSaveHandler.postDelayed(stickerSaverRunnable, 20);
                                                } else {
                                                    // Nothing is reposted after the last tick; control
                                                    // passes to the saver chain.
                                                    runStickerSaver();
                                                }
                                            }
                                        };
                                        // Posted rather than run inline, so the first capture
                                        // happens after this click handler returns.
                                        animatedStickerSaveHandler.post(stickerSaverRunnable);
                                    } else {
                                        // Later saves reuse the same runnable; the counters reset
                                        // above make it start again from frame 0.
                                        animatedStickerSaveHandler.post(stickerSaverRunnable);
                                    }
                                } else {
                                    // An AsyncTask can execute only once, so any earlier
                                    // StickerSaver is cancelled and a fresh one is built for each
                                    // static save.
                                    if (stickerSaver != null) {
                                        stickerSaver.cancel(true);
                                        stickerSaver = null;
                                        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                        } else {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                        }
                                    } else {
                                        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                        } else {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                        }
                                    }
                                    // On the serial executor this task waits behind any other
                                    // AsyncTask already queued there.
                                    stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            } else {
                                // Without a thumbnail from motionView nothing is rendered; the
                                // screen closes with RESULT_OK and the busy flag is dropped.
                                setResult(RESULT_OK);
                                finish();
                                isProcessingPhoto = false;
                            }
                        }
                    } else {
                        // Locked stickers need a signed-in Firebase user; the login screen is
                        // started with request code 555, the same code onActivityResult checks
                        // for.
                        Intent intent = new Intent(mContext, FacebookLoginActivity.class);
                        startActivityForResult(intent, 555);
                    }
                } else {
                    // With no locked sticker present, the same save steps run without the sign-in
                    // check.
                    if (!isProcessingPhoto) {
                        frameCount = 0;
                        saveCount = 0;
                        frameFilePaths.clear();
                        isProcessingPhoto = true;
                        stickerSaverList.clear();
                        if (motionView.getThumbnailImage() != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            imageViewDelete.setVisibility(View.GONE);
                            if (motionView.checkIfHasAnimatedSticker()) {
                                animatedStickerSaveHandler.removeCallbacksAndMessages(null);
                                if (stickerSaverRunnable == null) {
                                    stickerSaverRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                                AnimatedStickerSaver animatedStickerSaver
                                                        = new AnimatedStickerSaver(mContext, originalWidth,
                                                        originalHeight, imageUtils, fileUtils,
                                                        SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                                stickerSaverList.add(animatedStickerSaver);
                                            } else {
                                                AnimatedStickerSaver animatedStickerSaver
                                                        = new AnimatedStickerSaver(mContext, originalWidth,
                                                        originalHeight, imageUtils, fileUtils,
                                                        SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                                stickerSaverList.add(animatedStickerSaver);
                                            }
                                            frameCount++;
                                            if (frameCount < FRAME_LIMIT) {
                                                animatedStickerSaveHandler.postDelayed(stickerSaverRunnable, 20);
                                            } else {
                                                runStickerSaver();
                                            }
                                        }
                                    };
                                    animatedStickerSaveHandler.post(stickerSaverRunnable);
                                } else {
                                    animatedStickerSaveHandler.post(stickerSaverRunnable);
                                }
                            } else {
                                if (stickerSaver != null) {
                                    stickerSaver.cancel(true);
                                    stickerSaver = null;
                                    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                    } else {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                    }
                                } else {
                                    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                    } else {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                    }
                                }
                                stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        } else {
                            setResult(RESULT_OK);
                            finish();
                            isProcessingPhoto = false;
                        }
                    }
                }
            }
        });

        // Mirrors buttonDone step for step; the two differ only in which bar shows them.
        buttonSlidingPanelDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (motionView.checkIfHasLockedSticker()) {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        if (!isProcessingPhoto) {
                            frameCount = 0;
                            saveCount = 0;
                            frameFilePaths.clear();
                            isProcessingPhoto = true;
                            stickerSaverList.clear();
                            if (motionView.getThumbnailImage() != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                imageViewDelete.setVisibility(View.GONE);
                                if (motionView.checkIfHasAnimatedSticker()) {
                                    // As in buttonDone, pending ticks are cleared and the one
                                    // shared runnable is reused, so both buttons drive the same
                                    // capture state.
                                    animatedStickerSaveHandler.removeCallbacksAndMessages(null);
                                    if (stickerSaverRunnable == null) {
                                        stickerSaverRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                                    AnimatedStickerSaver animatedStickerSaver
                                                            = new AnimatedStickerSaver(mContext, originalWidth,
                                                            originalHeight, imageUtils, fileUtils,
                                                            SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                                    stickerSaverList.add(animatedStickerSaver);
                                                } else {
                                                    AnimatedStickerSaver animatedStickerSaver
                                                            = new AnimatedStickerSaver(mContext, originalWidth,
                                                            originalHeight, imageUtils, fileUtils,
                                                            SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                                    stickerSaverList.add(animatedStickerSaver);
                                                }
                                                frameCount++;
                                                if (frameCount < FRAME_LIMIT) {
                                                    animatedStickerSaveHandler.postDelayed(stickerSaverRunnable, 20);
                                                } else {
                                                    runStickerSaver();
                                                }
                                            }
                                        };
                                        animatedStickerSaveHandler.post(stickerSaverRunnable);
                                    } else {
                                        animatedStickerSaveHandler.post(stickerSaverRunnable);
                                    }
                                } else {
                                    if (stickerSaver != null) {
                                        stickerSaver.cancel(true);
                                        stickerSaver = null;
                                        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                        } else {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                        }
                                    } else {
                                        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                        } else {
                                            stickerSaver = new StickerSaver(mContext, originalWidth,
                                                    originalHeight, imageUtils, fileUtils,
                                                    SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                        }
                                    }
                                    stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            } else {
                                setResult(RESULT_OK);
                                finish();
                                isProcessingPhoto = false;
                            }
                        }
                    } else {
                        Intent intent = new Intent(mContext, FacebookLoginActivity.class);
                        // Same request code as the other Done, so a successful login from either
                        // button refreshes the grid.
                        startActivityForResult(intent, 555);
                    }
                } else {
                    if (!isProcessingPhoto) {
                        frameCount = 0;
                        saveCount = 0;
                        frameFilePaths.clear();
                        isProcessingPhoto = true;
                        stickerSaverList.clear();
                        if (motionView.getThumbnailImage() != null) {
                            progressBar.setVisibility(View.VISIBLE);
                            imageViewDelete.setVisibility(View.GONE);
                            if (motionView.checkIfHasAnimatedSticker()) {
                                animatedStickerSaveHandler.removeCallbacksAndMessages(null);
                                if (stickerSaverRunnable == null) {
                                    stickerSaverRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                                AnimatedStickerSaver animatedStickerSaver
                                                        = new AnimatedStickerSaver(mContext, originalWidth,
                                                        originalHeight, imageUtils, fileUtils,
                                                        SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                                stickerSaverList.add(animatedStickerSaver);
                                            } else {
                                                AnimatedStickerSaver animatedStickerSaver
                                                        = new AnimatedStickerSaver(mContext, originalWidth,
                                                        originalHeight, imageUtils, fileUtils,
                                                        SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                                stickerSaverList.add(animatedStickerSaver);
                                            }
                                            frameCount++;
                                            if (frameCount < FRAME_LIMIT) {
                                                animatedStickerSaveHandler.postDelayed(stickerSaverRunnable, 20);
                                            } else {
                                                runStickerSaver();
                                            }
                                        }
                                    };
                                    animatedStickerSaveHandler.post(stickerSaverRunnable);
                                } else {
                                    animatedStickerSaveHandler.post(stickerSaverRunnable);
                                }
                            } else {
                                if (stickerSaver != null) {
                                    stickerSaver.cancel(true);
                                    stickerSaver = null;
                                    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                    } else {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                    }
                                } else {
                                    if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempFilePath(mContext), motionView);
                                    } else {
                                        stickerSaver = new StickerSaver(mContext, originalWidth,
                                                originalHeight, imageUtils, fileUtils,
                                                SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), motionView);
                                    }
                                }
                                stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        } else {
                            setResult(RESULT_OK);
                            finish();
                            isProcessingPhoto = false;
                        }
                    }
                }
            }
        });

        // Only moves are acted on; double taps and selection changes do nothing on this screen.
        motionView.setMotionViewCallback(new AnimatedMotionView.MotionViewCallback() {
            @Override
            public void onEntityDoubleTap(@NonNull MotionEntity entity) {

            }

            @Override
            public void onEntityMoved(@NonNull MotionEntity entity) {
                // Delete the sticker when it is dragged onto the trash bin
                RectF deleteRect = new RectF();
                // The bin's bounds come from getLeft, getTop, getRight and getBottom, which are
                // measured relative to the bin's parent view.
                deleteRect.left = imageViewDelete.getLeft();
                deleteRect.top = imageViewDelete.getTop();
                deleteRect.bottom = imageViewDelete.getBottom();
                deleteRect.right = imageViewDelete.getRight();
                // The sticker's hit box is a fixed 100 by 100 square around the entity centre,
                // whatever its drawn size. Example: centre (300, 900) gives 250..350 by 850..950,
                // which overlaps a bin at 280..360 by 920..1000, so the sticker is deleted.
                RectF stickerRect = new RectF();
                stickerRect.left = entity.absoluteCenterX() - 50;
                stickerRect.right = entity.absoluteCenterX() + 50;
                stickerRect.top = entity.absoluteCenterY() - 50;
                stickerRect.bottom = entity.absoluteCenterY() + 50;
                // RectF.intersect also shrinks stickerRect to the overlap, which does not matter
                // here because the rect is discarded right after.
                if (stickerRect.intersect(deleteRect)) {
                    motionView.deletedSelectedEntity();
                    // The bin hides once there is nothing left to drop on it.
                    if (motionView.getEntities().isEmpty()) {
                        imageViewDelete.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onEntitySelected(@Nullable MotionEntity entity) {

            }
        });

        /* SLIDING PANEL LISTENER*/
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Expanded or dragging shows the grid and the panel's own Cancel/Done; collapsed
                // hides the grid and brings back the main pair; any other state leaves the views
                // as they are.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED || newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    stickerRecyclerView.setVisibility(View.VISIBLE);
                    showHideSlidingPanelButtons(false);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    stickerRecyclerView.setVisibility(View.GONE);
                    showHideSlidingPanelButtons(true);
                }
            }
        });
    }

    /**
     * Decodes the same file the savers will read, edited temp file first, records its pixel size
     * into originalWidth and originalHeight, then displays that bitmap in imageViewMain.
     */
    private void loadImage() {
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.fitCenter();
        if (SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) == null) {
            // Skips starting a load for an activity that is finishing; the try catches errors
            // raised while starting the Glide request.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    GlideApp.with(mContext).asBitmap().load(new File(SharedPreferenceUtils.getPrefsTempFilePath(mContext))).apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // The bitmap arrives later on the main thread, and the
                                    // activity may have begun finishing in the meantime, hence the
                                    // second isFinishing check below.
                                    if (resource != null && !resource.isRecycled()) {
                                        // These are the sizes every saver and the GIF writer
                                        // receive, so a Done press before this callback passes 0
                                        // for both.
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();
                                        if (mContext != null && !((Activity) mContext).isFinishing()) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    GlideApp.with(mContext)
                                                            .load(resource)
                                                            .apply(requestOptions).into(imageViewMain);
                                                } catch (Exception ignored) {

                                                }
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
            // Same steps for the edited temp file when one is recorded.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                try {
                    GlideApp.with(mContext).asBitmap().load(new File(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext))).apply(requestOptions)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    if (resource != null && !resource.isRecycled()) {
                                        originalWidth = resource.getWidth();
                                        originalHeight = resource.getHeight();
                                        if (mContext != null && !((Activity) mContext).isFinishing()) {
                                            if (resource != null && !resource.isRecycled()) {
                                                try {
                                                    GlideApp.with(mContext)
                                                            .load(resource)
                                                            .apply(requestOptions).into(imageViewMain);
                                                } catch (Exception ignored) {

                                                }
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
     * Downloads the tapped sticker's file on a new thread and tries to decode it as a GIF. On
     * success an AnimatedImageEntity gets that GIF; if decoding fails it gets null; if the
     * download fails only a toast appears. The bitmap passed in is the entity image in every case,
     * and the entity carries the sticker's locked flag.
     */
    @Override
    public void onStickerTapped(Bitmap stickerBitmap, Stickers stickers) {
        Layer layer = new Layer();
        final String imageUrl = stickers.getImageUrl();
        // This tap's GIF, so a quicker second tap cannot hand its GIF to this sticker.
        final GifDrawable[] tappedGif = new GifDrawable[1];
        // Bound to the looper of the thread calling onStickerTapped, so uiRunnable and the error
        // toast run there and not on the download thread.
        final Handler uiHandler = new Handler();
        final Runnable uiRunnable = new Runnable() {
            @Override
            public void run() {
                // Unlocked stickers are added inside a block posted to motionView, locked ones
                // straight away; either way the entity is sized from motionView's current width
                // and height.
                if (!stickers.getLocked()) {
                    motionView.post(() -> {
                        AnimatedImageEntity entity = new AnimatedImageEntity(layer, stickerBitmap, motionView.getWidth(), motionView.getHeight(), mContext, tappedGif[0]);
                        entity.setLocked(false);
                        motionView.addEntityAndPosition(entity);
                        // Adding a sticker closes the panel and shows the trash bin so the sticker
                        // can be dragged away.
                        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        imageViewDelete.setVisibility(View.VISIBLE);
                    });
                } else {
                    AnimatedImageEntity entity = new AnimatedImageEntity(layer, stickerBitmap, motionView.getWidth(),
                            motionView.getHeight(), mContext, tappedGif[0]);
                    entity.setLocked(true);
                    motionView.addEntityAndPosition(entity);
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    imageViewDelete.setVisibility(View.VISIBLE);
                }
            }
        };
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // submit().get() blocks until the file is cached, which is why this runs on
                    // its own thread.
                    File file = GlideApp.with(mContext).downloadOnly().load(imageUrl).submit().get();
                    // The decoded GIF goes both to this tap's slot, read by uiRunnable, and to
                    // gifDrawable, which keeps only the latest one.
                    gifDrawable = tappedGif[0] = new GifDrawable(file);
                    uiHandler.post(uiRunnable);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    uiHandler.post(() -> UiUtils.makeToast(mContext, "Sorry, an error occurred please try again"));
                } catch (IOException e) {
                    // Not a GIF: add the sticker as a static image
                    if (!stickers.getLocked()) {
                        // This branch runs on the download thread, so the entity is added through
                        // motionView.post to touch the views on the UI thread.
                        motionView.post(() -> {
                            Layer layer = new Layer();
                            AnimatedImageEntity entity = new AnimatedImageEntity(layer, stickerBitmap, motionView.getWidth(), motionView.getHeight(), mContext, null);
                            entity.setLocked(false);
                            motionView.addEntityAndPosition(entity);
                            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            imageViewDelete.setVisibility(View.VISIBLE);
                        });
                    } else {
                        motionView.post(() -> {
                            Layer layer = new Layer();
                            AnimatedImageEntity entity = new AnimatedImageEntity(layer, stickerBitmap, motionView.getWidth(),
                                    motionView.getHeight(), mContext, null);
                            entity.setLocked(true);
                            motionView.addEntityAndPosition(entity);
                            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            imageViewDelete.setVisibility(View.VISIBLE);
                        });
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sole entry point of the sticker load.
     */
    private void prepareStickers() {
        getStickerUrlFromFirebase();
    }

    /**
     * Starts the saver at index saveCount; the next one is started only from onBitmapToBeSaved
     * after this one reports its file, so frames render one at a time in capture order. The catch
     * covers executing a task that already ran, which AsyncTask rejects with
     * IllegalStateException.
     */
    private void runStickerSaver() {
        try {
            stickerSaverList.get(saveCount).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the node twice: the first pass keeps active unlocked stickers in a new stickersList,
     * and the second, started only from inside the first callback, collects active locked ones and
     * appends them. The merged list is then sorted, bound to a new adapter, and the progress bar
     * hidden.
     */
    private void getStickerUrlFromFirebase() {
        progressBar.setVisibility(View.VISIBLE);
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    stickersList = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        Stickers sticker = dataSnapshot1.getValue(Stickers.class);
                        if (sticker != null) {
                            // Each sticker carries the key of its database node.
                            sticker.setDataKey(dataSnapshot1.getKey());
                            if (sticker.getActive()) {
                                if (!sticker.getLocked()) {
                                    stickersList.add(sticker);
                                }
                            }
                        }
                    }
                    databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot != null) {
                                List<Stickers> lockedStickersList = new ArrayList<>();
                                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                                    Stickers sticker = dataSnapshot1.getValue(Stickers.class);
                                    if (sticker != null) {
                                        sticker.setDataKey(dataSnapshot1.getKey());
                                        if (sticker.getActive()) {
                                            if (sticker.getLocked()) {
                                                lockedStickersList.add(sticker);
                                            }
                                        }
                                    }
                                }
                                // Locked stickers are placed after unlocked ones before sorting;
                                // Collections.sort is stable, so among equal orders unlocked ones
                                // stay first. Example: unlocked A order 3, locked L order 1,
                                // unlocked B order 3 gives A, B, L, then L, A, B after sorting.
                                stickersList.addAll(lockedStickersList);
                                sortStickers(stickersList);
                                // A new adapter replaces any previous one on every completed load.
                                stickerRecyclerAdapter = new AnimatedStickerRecyclerAdapter(mContext);
                                stickerRecyclerAdapter.setData(stickersList);
                                stickerRecyclerView.setAdapter(stickerRecyclerAdapter);
                                // The progress bar shown at the start of the load is hidden only
                                // once both reads have completed.
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read shows the database's message as a toast.
                            UiUtils.makeToast(mContext, databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                UiUtils.makeToast(mContext, databaseError.getMessage());
            }
        });
    }

    /**
     * Sorts in place by ascending getOrder, using that value's own compareTo.
     */
    private void sortStickers(List<Stickers> stickersList) {
        try {
            Collections.sort(stickersList, (s1, s2) -> s1.getOrder().compareTo(s2.getOrder()));
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows the main bar's Cancel and Done and removes the panel pair with GONE; false shows
     * the panel pair and makes the main pair INVISIBLE and disabled, so they keep their layout
     * space but take no presses.
     */
    private void showHideSlidingPanelButtons(boolean show) {
        if (show) {
            buttonSlidingPanelDone.setVisibility(View.GONE);
            textViewSlidingPanelCancel.setVisibility(View.GONE);
            textViewCancel.setVisibility(View.VISIBLE);
            buttonDone.setVisibility(View.VISIBLE);
            textViewCancel.setEnabled(true);
            buttonDone.setEnabled(true);
        } else {
            buttonSlidingPanelDone.setVisibility(View.VISIBLE);
            textViewSlidingPanelCancel.setVisibility(View.VISIBLE);
            textViewCancel.setVisibility(View.INVISIBLE);
            textViewCancel.setEnabled(false);
            buttonDone.setEnabled(false);
            buttonDone.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onImageFileSaved() {

    }

    /**
     * Closes the screen only when motionView holds no animated sticker; with one, the frame chain
     * and the GIF writer decide how the save ends.
     */
    @Override
    public void onStickerProcessingFinished() {
        if (!motionView.checkIfHasAnimatedSticker()) {
            progressBar.setVisibility(View.GONE);
            setResult(RESULT_OK);
            finish();
            isProcessingPhoto = false;
        }
    }

    @Override
    public void onBitmapToBeSaved(File pictureFile, boolean animated) {
        // The path is appended before the switch to the UI thread, on whichever thread this
        // callback arrives.
        frameFilePaths.add(pictureFile.getPath());
        if (animated) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // saveCount changes only here and in Done's reset, both on the UI thread.
                    saveCount++;
                    if (saveCount < stickerSaverList.size()) {
                        runStickerSaver();
                    } else {
                        runAnimatedGifWriter();
                    }
                }
            });
        } else {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A static save ends here: the progress bar is hidden and the screen closes
                    // with RESULT_OK.
                    progressBar.setVisibility(View.GONE);
                    setResult(RESULT_OK);
                    finish();
                    isProcessingPhoto = false;
                }
            });
        }
    }

    /**
     * Cancels any earlier GIF task and runs a fresh SaveAsGifAsync over frameFilePaths at the
     * loaded image's size; the two branches differ only in that cancel.
     */
    private void runAnimatedGifWriter() {
        if (saveAsGifAsync != null) {
            saveAsGifAsync.cancel(true);
            saveAsGifAsync = null;
            saveAsGifAsync = new SaveAsGifAsync(mContext, originalWidth, originalHeight, frameFilePaths, getApplicationContext());
            saveAsGifAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            saveAsGifAsync = new SaveAsGifAsync(mContext, originalWidth, originalHeight, frameFilePaths, getApplicationContext());
            saveAsGifAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onAnimatedStickerProcessingFinished() {

    }

    @Override
    public void onFileToBeRotated() {

    }

    @Override
    public void onFileTemmporarilySaved() {

    }

    /**
     * Asks the media scanner to index the new GIF, keeps the file for sharing and shows the save
     * dialog. An animated save does not close the activity; the dialog's buttons end the busy
     * state instead.
     */
    @Override
    public void onAnimatedStickerProcessingFinished(File animatedGifFile) {
        try {
            MediaScannerConnection.scanFile(mContext, new String[]{animatedGifFile.getAbsolutePath()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("TAG", "File scan completed");
                        }
                    });
            // Stored before the dialog shows so that onPositivePressed can read it.
            this.animatedGifFile = animatedGifFile;
            mShareAppDialog.show(getSupportFragmentManager(), mShareAppDialog.getTag());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays on this screen and allows a new save to start.
     */
    @Override
    public void onNegativePressed() {
        progressBar.setVisibility(View.GONE);
        isProcessingPhoto = false;
    }

    /**
     * Passes the GIF path to the share screen through shared preferences, then opens that screen.
     */
    @Override
    public void onPositivePressed() {
        progressBar.setVisibility(View.GONE);
        SharedPreferenceUtils.setPrefsTempSharedFilePath(mContext, animatedGifFile.getAbsolutePath());
        NavigationUtils.startNextActivity(mContext, AnimatedShareActivity.class);
        isProcessingPhoto = false;
    }

    /**
     * Only a successful return from the login screen started with code 555 refreshes the grid
     * adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 555) {
                stickerRecyclerAdapter.refreshData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frame ticks still pending would otherwise go on queueing savers for this screen.
        animatedStickerSaveHandler.removeCallbacksAndMessages(null);
        // Releases Glide requests tied to this activity; the try keeps teardown going if Glide
        // throws here.
        try {
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
