package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortafen.snappetize.widget.MotionView;

/**
 * Background task that scales the photo at filePath to width x height, turns it upright, draws
 * the motion view's stickers over it and writes the result as the edited file. The context must
 * implement stickerSaverCallback.
 */
public class StickerSaver extends AsyncTask<Void, Void, Void> {
    Bitmap overlayBitmap;
    int width, height;
    ImageUtils imageUtils;
    FileUtils fileUtils;
    String filePath;
    stickerSaverCallback stickerSaverCallbackListener;

    public StickerSaver(Context context, int width, int height, ImageUtils imageUtils, FileUtils fileUtils, String filePath, MotionView motionView) {
        this.width = width;
        this.height = height;
        this.imageUtils = imageUtils;
        this.fileUtils = fileUtils;
        this.filePath = filePath;
        stickerSaverCallbackListener = (stickerSaverCallback) context;
        // Taken here, on the UI thread, while the stickers are on screen.
        overlayBitmap = motionView.getThumbnailImage();
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap baseBitmap = ImageUtils.decodeUpright(filePath, width, height);
        Bitmap overlayReSizedBitmap = ScalingUtilities.createScaledBitmap(overlayBitmap, width, height, ScalingUtilities.ScalingLogic.CROP);
        imageUtils.combineAnimatedImages(baseBitmap, overlayReSizedBitmap, fileUtils, false);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        stickerSaverCallbackListener.onStickerProcessingFinished();
    }

    public interface stickerSaverCallback {
        void onStickerProcessingFinished();
    }
}
