/*
 * Shows the image whose path is stored in shared preferences as the temp file path, and offers
 * help, save, edit, share and cancel buttons. loadImage decodes that file once as a bitmap to
 * record its pixel size, and the save button passes that size and the path to an
 * ImageSavingProcessor run on the serial AsyncTask executor. onBitmapToBeSaved, from the
 * ImageSavingCallback interface this class implements, requests a media scan and shows a
 * confirmation dialog. The temporary blurred, edited and shared files named in preferences are
 * deleted on create and on back, and back also clears the preferences. A RESULT_OK return from the
 * edit screen reloads the image.
 */
package com.dortafen.snappetize.activities.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.activities.editing.PhotoEditActivity;
import com.dortafen.snappetize.activities.help.HelpActivity;
import com.dortafen.snappetize.activities.share.ShareActivity;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageSavingProcessor;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.NavigationUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;

import java.io.File;

public class PhotoOptionsActivity extends AppCompatActivity implements FileUtils.FileUtilsCallbacks, ImageSavingProcessor.ImageSavingCallback{

    //declarations 1 - main stuffs
    private Context mContext;

    //declarations 2 - toolbar
    private Toolbar toolbar;

    //declarations 3 - Handlers, threads, processes
    private Handler imageSavingHandler;
    /**
     * Holds the latest save task; on every press after the first, the save button cancels it and
     * replaces it with a new one.
     */
    private ImageSavingProcessor imageSavingProcessor;

    //declarations 4 - misc stuffs
    private FileUtils fileUtils;
    private ImageUtils imageUtils;
    /**
     * Pixel size of the decoded source, set in loadImage's callback; it stays 0 if save is pressed
     * before the image loads, and 0 is then what the processor receives.
     */
    private int originalWidth = 0;
    private int originalHeight = 0;

    //declarations 5 - Ui
    private ImageView imageViewMain;
    private ImageButton imageButtonHelp;
    private ImageButton imageButtonCancel;
    private ImageButton imageButtonSave;
    private ImageButton imageButtonEdit;
    private ImageButton imageButtonShare;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_options);

        mContext = this;
        fileUtils = new FileUtils(mContext);
        imageUtils = new ImageUtils();

        // initializeUi must run before loadImage and setUiListeners, which use the views it finds;
        // setUpToolbar also creates imageSavingHandler, which the save listener posts to.
        initializeUi();
        setUpToolbar();
        loadImage();
        setUiListeners();

        // delete any possible previous files used for shared image saving
        // since these files are "temp" which is temporary and can only be used during this
        // activity.

        if(SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext) != null) {
            // Only the shared path is reset to null after its file is deleted; the blurred and
            // edited path preferences keep their values.
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext), mContext);
        }

        if(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), mContext);
        }

        if(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) != null) {
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext), mContext);
            SharedPreferenceUtils.setPrefsTempSharedFilePath(mContext, null);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and normally starts finishing the activity, but the
        // cleanup below still runs within the same call.
        super.onBackPressed();

        if(SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext) != null) {
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempBlurredFilePath(mContext), mContext);
        }

        if(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext) != null) {
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), mContext);
        }

        if(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) != null) {
            fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext), mContext);
            SharedPreferenceUtils.setPrefsTempSharedFilePath(mContext, null);
        }

        // CLEAR PREFS AFTER BACK has been pressed; taking care of backEvents
        SharedPreferenceUtils.clearPrefs(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (imageSavingHandler != null) {
            // Removes save runnables still queued on the handler, so they do not run against a
            // destroyed activity.
            imageSavingHandler.removeCallbacksAndMessages(null);
        }

        try {
            // Wrapped in try because asking Glide for a request manager on a destroyed activity
            // can throw; any exception is printed and ignored.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpToolbar() {
        //for toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // A Handler built with no arguments uses the current thread's looper, here the main
        // thread, so runnables posted to it touch views safely.
        imageSavingHandler = new Handler();

        setSupportActionBar(toolbar);
    }

    private void initializeUi() {
        progressBar = findViewById(R.id.progress_bar);
        imageViewMain = findViewById(R.id.image_view_main);
        imageButtonHelp = findViewById(R.id.image_button_help);
        imageButtonCancel = findViewById(R.id.image_button_cancel);
        imageButtonSave = findViewById(R.id.image_button_save);
        imageButtonEdit = findViewById(R.id.image_button_edit);
        imageButtonShare = findViewById(R.id.image_button_share);
    }


    private void loadImage() {

        RequestOptions options = new RequestOptions();
        // centerInside applies only to the display load; the first load uses a SimpleTarget with
        // no size, so Glide decodes at original size and the recorded dimensions are the full
        // ones.
        options.centerInside();

        final String path = SharedPreferenceUtils.getPrefsTempFilePath(mContext);

        // The cast relies on mContext being this activity, as set in onCreate; nothing loads when
        // no path is stored or the activity is already finishing.
        if(path != null && mContext != null && !((Activity) mContext).isFinishing()) {
            try {
                // load once as a bitmap to read the original dimensions, then display it
                GlideApp.with(mContext)
                        .asBitmap()
                        .load(new File(path))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(final Bitmap bitmap, Transition<? super Bitmap> transition) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    // Dimensions are stored before the second load, which displays
                                    // the same file scaled; a null or recycled bitmap leaves both
                                    // values unchanged and displays nothing.
                                    originalWidth = bitmap.getWidth();
                                    originalHeight = bitmap.getHeight();
                                    GlideApp.with(mContext)
                                            .load(new File(path))
                                            .apply(options)
                                            .into(imageViewMain);
                                }
                            }
                        });
            } catch (Exception e) { }
        }
    }

    private void setUiListeners() {
        imageButtonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HelpActivity.class);
                startActivity(intent);
            }
        });

        imageButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar shown here is hidden again only in onBitmapToBeSaved.
                imageSavingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);

                        //trigger imageSavingAsync
                        if(imageSavingProcessor == null) {
                            //Create new instance of async task
                            imageSavingProcessor = new ImageSavingProcessor(mContext, originalWidth, originalHeight, fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                            // SERIAL_EXECUTOR runs save tasks one at a time, so a new task waits
                            // behind any earlier one still queued.
                            imageSavingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            //Cancel the running task and start a new one
                            imageSavingProcessor.cancel(true);
                            imageSavingProcessor = null;

                            // cancel(true) only requests that the old task stop; the path is read
                            // again so the new task uses the current temp file, for example after
                            // an edit.
                            imageSavingProcessor = new ImageSavingProcessor(mContext, originalWidth, originalHeight, fileUtils, SharedPreferenceUtils.getPrefsTempFilePath(mContext));
                            imageSavingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        }

                    }
                });
            }
        });

        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for result so that onActivityResult can reload the image when the edit
                // screen returns RESULT_OK with the shared request code.
                NavigationUtils.startNextActivityForResult(mContext, PhotoEditActivity.class);
            }
        });

        imageButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show share activity
                NavigationUtils.startNextActivity(mContext, ShareActivity.class);
            }
        });
    }

    /**
     * The screen acts only on onBitmapToBeSaved; this and the other empty callbacks below do
     * nothing.
     */
    @Override
    public void onFileToBeRotated() {

    }

    @Override
    public void onFileTemmporarilySaved() {

    }

    @Override
    public void onImageFileSaved() {

    }

    @Override
    public void onBitmapToBeSaved(File file, boolean animated) {
        // Asks the media scanner to index the saved file so gallery apps can list it; only the UI
        // work below is moved to the main thread.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);

                try {
                    // Skips the dialog while the activity is finishing, since showing one then can
                    // fail; any other exception is printed.
                    if(!PhotoOptionsActivity.this.isFinishing()) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("Image Saved")
                                .setMessage("The image has been saved!")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                } catch(Exception e) { e.printStackTrace(); }
            }
        });
    }

    @Override
    public void onImageProcessingFinished() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK) {
            // Clearing the drawable first drops the old image before Glide loads the file at the
            // temp path again, whose contents the edit may have changed.
            if(requestCode == NavigationUtils.REQUEST_CODE_NEXT_ACTIVITY) {
                imageViewMain.setImageDrawable(null);
                loadImage();
            }
        }
    }
}
