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
        // width x height is the upright size, so a photo stored sideways is decoded with the sides
        // swapped and turned upright first.
        int orientation = ImageRotationDetectorHelper.getCameraPhotoOrientation(filePath);
        Bitmap b = orientation % 180 == 0
                ? ScalingUtilities.decodeFile(filePath, width, height, ScalingUtilities.ScalingLogic.FIT)
                : ScalingUtilities.decodeFile(filePath, height, width, ScalingUtilities.ScalingLogic.FIT);
        if (b != null) {
            fileUtils.saveEditedBitmapFile(ImageUtils.rotate(b, orientation + degrees));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!isCancelled()) {
            imagerRotatorCallback.imageRotationFinished();
        }
    }
}
