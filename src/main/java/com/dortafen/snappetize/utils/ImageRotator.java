package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Turns the photo at filePath by the chosen degrees (clockwise when positive) and saves it as the
 * edited file, then tells the caller through imageRotationFinished.
 */
public class ImageRotator extends AsyncTask<Void, Void, Void> {

    int width, height, degrees;
    String filePath;
    FileUtils fileUtils;
    ImagerRotatorCallback imagerRotatorCallback;

    public interface ImagerRotatorCallback {
        void imageRotationFinished();
    }

    /**
     * mContext must implement ImagerRotatorCallback and FileUtils.FileUtilsCallbacks.
     */
    public ImageRotator(int width, int height, int degrees, Context mContext, String filePath) {
        this.width = width;
        this.height = height;
        this.degrees = degrees;
        this.filePath = filePath;
        fileUtils = new FileUtils(mContext);
        imagerRotatorCallback = (ImagerRotatorCallback) mContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap b = ImageUtils.decodeUpright(filePath, width, height);
        if (b != null) {
            fileUtils.saveEditedBitmapFile(ImageUtils.rotate(b, degrees));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        imagerRotatorCallback.imageRotationFinished();
    }
}
