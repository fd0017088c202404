/*
 * Shows the file stored as the temp shared path in SharedPreferenceUtils and lets the user send it
 * to Facebook, Twitter or Instagram. loadImage draws that file with Glide; onShareClick sends it
 * as image/gif to apps whose package name contains a keyword; the Instagram button first converts
 * it with FFmpeg into an mp4 in the public Movies directory and then shares the video through
 * onShareClickForInstagram. Each share button logs a Firebase share event first. The stored path
 * must be set before this activity starts, and onDestroy clears it along with the edited path.
 */
package com.dortafen.snappetize.activities.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dortafen.snappetize.R;
import com.dortafen.snappetize.glide.GlideApp;
import com.dortafen.snappetize.utils.FileUtils;
import com.dortafen.snappetize.utils.ImageSharingProcessor;
import com.dortafen.snappetize.utils.ImageUtils;
import com.dortafen.snappetize.utils.SharedPreferenceUtils;
import com.dortafen.snappetize.utils.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Of the callbacks implemented here, only onBitmapToBeSaved does work; it reloads the preview.
 */
public class AnimatedShareActivity extends AppCompatActivity implements
        ImageSharingProcessor.imageSharingCallback,
        FileUtils.FileUtilsCallbacks {

    // General
    private Context mContext;

    /**
     * Both helpers are created once in onCreate; fileUtils receives this activity as its context.
     */
    private ImageUtils imageUtils;
    private FileUtils fileUtils;

    // Animated
    private int originalWidth;
    private int originalHeight;

    // UI
    private ImageView imageViewMain;
    /**
     * All buttons are bound in setUpUi, and setUpUiListeners attaches their listeners, so it must
     * run after setUpUi.
     */
    private ImageButton imageButtonCancel;
    private ImageButton imageButtonFB;
    private ImageButton imageButtonTwitter;
    private ImageButton imageButtonInstagram;

    // Async
    private ImageSharingProcessor imageSharingProcessor;

    // Flag
    private boolean isStillInitializing = false;

    /**
     * Made visible when an FFmpeg conversion starts and hidden by its success, failure and finish
     * callbacks; loadImage also hides it.
     */
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_share must contain every ID looked up in setUpUi; a missing one gives null and
        // a NullPointerException when its listener is set.
        setContentView(R.layout.activity_share);

        //General
        this.mContext = this;
        // mContext is this activity; the cast to Activity in loadImage works only because of this
        // assignment.
        this.fileUtils = new FileUtils(mContext);
        this.imageUtils = new ImageUtils();

        // Setup UI
        setUpUi();

        // Setup UI Listeners
        setUpUiListeners();

        // Set true
        isStillInitializing = true;

        // Load Image
        loadImage();

    }

    /**
     * CheckResult is suppressed because the return value of centerInside is discarded; the options
     * object is changed in place and applied later.
     */
    @SuppressLint("CheckResult")
    private void loadImage() {
        // The outer catch covers the guards and option setup; the inner catch silently drops any
        // exception thrown while starting the Glide load.
        try {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.centerInside();

            // Each guard returns without loading anything, so the preview stays empty when the
            // activity is closing or no shared path is stored.
            if (mContext == null) return;
            if (((Activity) mContext).isFinishing()) return;
            if (SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext) == null) return;

            try {
                // Glide decodes the file off the main thread; a GIF is played as an animation in
                // the ImageView.
                GlideApp.with(mContext)
                        .load(new File(SharedPreferenceUtils.getPrefsTempSharedFilePath(this.mContext)))
                        .apply(requestOptions)
                        .into(imageViewMain);
                // Runs as soon as the load is queued, not when it completes, so the bar can
                // disappear before the image shows.
                progressBar.setVisibility(View.GONE);

            } catch (Exception ignore) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Setup all the UIs in the layout
     */
    private void setUpUi() {
        // Initialize Toolbar
        UiUtils.setUpToolbar(mContext, "Share", R.drawable.ic_share, findViewById(R.id.layout_main));

        // Initialize UI elements here
        imageViewMain = findViewById(R.id.image_view_main);
        imageButtonCancel = findViewById(R.id.image_button_cancel);
        imageButtonFB = findViewById(R.id.image_button_facebook);
        imageButtonTwitter = findViewById(R.id.image_button_twitter);
        imageButtonInstagram = findViewById(R.id.image_button_instagram);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Setup all the UI listeners
     */
    private void setUpUiListeners() {
        // Cancel only finishes the activity; onDestroy then clears the stored paths.
        imageButtonCancel.setOnClickListener(view -> finish());

        // The SHARE event is logged before sharing is tried, so it is recorded even when no
        // matching app is installed.
        imageButtonFB.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            // The keyword is matched as a substring, so every installed app whose package name
            // contains "facebook" becomes a target.
            onShareClick("facebook");
        });

        imageButtonTwitter.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            onShareClick("twitter");
        });
        imageButtonInstagram.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

            // When isSupported returns false, only a Toast is shown and no conversion starts.
            if (FFmpeg.getInstance(mContext).isSupported()){
                final FFmpeg ffmpeg = FFmpeg.getInstance(this.mContext);

                progressBar.setVisibility(View.VISIBLE);
                // A new timestamped output path is built on each tap.
                String filePathMp4 = filePathMp4();

                // The stored shared path must be set here: new File(null) throws
                // NullPointerException, and this listener catches nothing.
                File outFile = new File(SharedPreferenceUtils.getPrefsTempSharedFilePath(mContext));
                String originalFile = outFile.getAbsolutePath();

                if (filePathMp4 != null) {
                    // Convert the shared animation into an mp4 video
                    String cmd = "-nostdin -r 10 -i " + originalFile + " -movflags +faststart -filter:v scale='trunc(iw/2)*2:trunc(ih/2)*2' -pix_fmt yuv420p " + filePathMp4;
                    // The command is split on single spaces, so each argument, both file paths
                    // included, must be free of spaces. -r 10 reads the input at 10 frames per
                    // second; the scale filter rounds each side down to an even number (301x200
                    // becomes 300x200), which yuv420p needs; +faststart places the index at the
                    // start of the file.
                    String[] cmd_gif = cmd.split(" ");
                    // execute returns at once; the handler methods run later, after this listener
                    // has returned.
                    ffmpeg.execute(cmd_gif, new ExecuteBinaryResponseHandler() {

                        @Override
                        public void onStart() {
                            Log.e("TAG", "On Start");
                        }

                        @Override
                        public void onProgress(String message) {
                            Log.e("TAG", "On Progress: " + message);
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.e("TAG", "On failure: " + message);
                            // On failure the mp4 is not shared; the user only sees the bar
                            // disappear.
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(String message) {
                            Log.e("TAG", "On success: " + message);
                            progressBar.setVisibility(View.GONE);

                            // Sharing starts only after FFmpeg reports success, so the mp4 is
                            // complete when its Uri is handed over.
                            onShareClickForInstagram("instagram", filePathMp4);
                        }

                        @Override
                        public void onFinish() {
                            Log.e("TAG", "On Finish: ");
                            // onFinish follows either success or failure, so hiding the bar again
                            // changes nothing.
                            progressBar.setVisibility(View.GONE);
                        }

                    });
                }
            } else {
                Toast.makeText(mContext, "Sorry! Your phone isn't compatible with this feature",
                        Toast.LENGTH_SHORT).show();
            }


        });
    }


    /**
     * Returns an mp4 path in the public Movies directory, creating the directory when it is
     * missing, but not the file itself. The name has one-second precision, so two calls within the
     * same second return the same path.
     */
    private String filePathMp4() {
        // Create a video file name
        String imageFileName = "/SNAPPETIZE_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";

        File savedTempFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        if (!savedTempFile.exists()) {
            savedTempFile.mkdirs();
            Log.d("MSG", "Created Directory");
        } else {
            Log.d("MSG", "Directory Exists");
        }

        // imageFileName starts with "/", so plain concatenation supplies the path separator.
        return savedTempFile.getAbsolutePath() + imageFileName;

    }

    /**
     * Works like onShareClick, but for video and for a given path; it does nothing when file is
     * null or empty, or when no app accepts video sends.
     */
    public void onShareClickForInstagram(String packageKeyword, String file) {

        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // This intent is only a query for candidate apps; the intents actually sent are built in
        // the loop.
        shareIntent.setType("video/*");

        android.content.pm.PackageManager pm = getPackageManager();
        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(shareIntent, 0);

        try {

            if (file != null) {

                if (!file.isEmpty() && !resolvedInfoList.isEmpty()) {
                    System.out.println("Have package");
                    for (ResolveInfo resInfo : resolvedInfoList) {
                        String packageName = resInfo.activityInfo.packageName;

                        // Substring match: every resolved activity whose package contains the
                        // keyword is kept, and one app can contribute several entries.
                        if (!packageName.contains(packageKeyword)) {
                            continue;
                        }

                        Intent intent = new Intent();
                        // An explicit component together with setPackage makes each chooser entry
                        // open exactly that activity.
                        intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("video/*");

                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiver read the content Uri;
                        // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The authority must match a FileProvider declared as package name plus
                        // ".provider", and the file must lie under one of its paths, or
                        // getUriForFile throws IllegalArgumentException, which the catch below
                        // swallows.
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(file));

                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        intent.setPackage(packageName);
                        targetedShareIntents.add(intent);
                    }

                    if (!targetedShareIntents.isEmpty()) {
                        // The first match becomes the chooser's main intent and the rest go into
                        // EXTRA_INITIAL_INTENTS; with three matches, one is main and two are extra
                        // entries.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                        startActivity(chooserIntent);
                    } else { // no matching app found, fall back to a generic chooser
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                        // Same key as the line above, so this content Uri replaces the file Uri
                        // and is the one receivers get.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(file)));
                        Intent chooserIntent = Intent.createChooser(intent, "Share image via");
                        startActivity(chooserIntent);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the async task that processes the image in the background
     */
    private void combineWatermark() {
        isStillInitializing = true;
        progressBar.setVisibility(View.VISIBLE);
        if (imageSharingProcessor == null) {
            imageSharingProcessor = new ImageSharingProcessor(
                    mContext,
                    originalWidth,
                    originalHeight,
                    imageUtils,
                    fileUtils,
                    SharedPreferenceUtils.getPrefsTempFilePath(mContext)
            );
            imageSharingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            imageSharingProcessor.cancel(true);
            imageSharingProcessor = null;
            imageSharingProcessor = new ImageSharingProcessor(
                    mContext,
                    originalWidth,
                    originalHeight,
                    imageUtils,
                    fileUtils,
                    SharedPreferenceUtils.getPrefsTempFilePath(mContext)
            );
            imageSharingProcessor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear the stored shared and edited file paths
        SharedPreferenceUtils.setPrefsTempSharedFilePath(this.mContext, null);
        SharedPreferenceUtils.setPrefsTempEditedFilePath(this.mContext, null);

        // Release Glide requests tied to this activity
        try {
            // The try keeps any exception from Glide during teardown from escaping onDestroy.
            if (GlideApp.with(this) != null) {
                GlideApp.with(this).onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads a share intent for a specific app using its package string
     *
     * @param packageKeyword text that the target app's package name must contain
     */
    public void onShareClick(String packageKeyword) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/gif");

        android.content.pm.PackageManager pm = getPackageManager();
        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(shareIntent, 0);

        try {

            // Read fresh on each tap; after the stored path has been cleared, nothing is sent.
            String file = SharedPreferenceUtils.getPrefsTempSharedFilePath(this.mContext);

            // When the path is null or empty, or no app accepts image/gif sends, the method
            // returns without any feedback to the user.
            if (file != null && !file.isEmpty() && !resolvedInfoList.isEmpty()) {
                System.out.println("Have package");
                for (ResolveInfo resInfo : resolvedInfoList) {
                    String packageName = resInfo.activityInfo.packageName;

                    if (!packageName.contains(packageKeyword)) {
                        continue;
                    }

                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/gif");

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(file));

                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    intent.setPackage(packageName);
                    targetedShareIntents.add(intent);
                }

                if (!targetedShareIntents.isEmpty()) {
                    // With three matching activities, the first is removed as the chooser target
                    // and the remaining two are offered as extra entries.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
                    startActivity(chooserIntent);
                } else { // no matching app found, fall back to a generic chooser
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
                    // Overwrites the file Uri under the same key, so only the content Uri reaches
                    // the receiver.
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", new File(file)));
                    intent.setType("image/gif");
                    Intent chooserIntent = Intent.createChooser(intent, "Share image via");
                    startActivity(chooserIntent);
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFileToBeRotated() {

    }

    @Override
    public void onImageProcessingFinished() {

    }

    @Override
    public void onBitmapToBeSaved(File bitmapFile, boolean animated) {
        // The callback's arguments are ignored; the preview is reloaded from the stored shared
        // path.
        isStillInitializing = false;

        loadImage();
    }

    @Override
    public void onFileTemmporarilySaved() {

    }

    @Override
    public void onImageFileSaved() {

    }
}
