/*
 * Runs in the background to merge a captured photo with an overlay taken from a motion view's
 * thumbnail. The constructor gathers the target size, helpers, file path and overlay, and keeps
 * the hosting context as the listener. doInBackground decodes the photo at filePath and scales the
 * overlay to the same width and height. It then rotates the photo upright by its camera
 * orientation and passes both bitmaps with the file helper to ImageUtils.combineAnimatedImages.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.dortafen.snappetize.R;
import com.dortafen.snappetize.widget.AnimatedMotionView;
import com.dortafen.snappetize.widget.MotionView;

public class AnimatedStickerSaver extends AsyncTask<Void, Void, Void> {
    MotionView motionView;
    Bitmap overlayBitmap;
    int width, height;
    ImageUtils imageUtils;
    FileUtils fileUtils;
    String filePath;
    AnimatedStickerSaverCallback animatedStickerSaverCallbackListener;


    /**
     * The context must implement AnimatedStickerSaverCallback, or the cast below throws
     * ClassCastException.
     */
    public AnimatedStickerSaver(Context context, int width, int height, ImageUtils imageUtils, FileUtils fileUtils, String filePath, AnimatedMotionView motionView) {
        overlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark);
        this.width = width;
        this.height = height;
        this.imageUtils = imageUtils;
        this.fileUtils = fileUtils;
        this.filePath = filePath;
        animatedStickerSaverCallbackListener = (AnimatedStickerSaverCallback) context;
        // This assignment replaces the decoded resource, so the thumbnail is the overlay scaled in
        // doInBackground.
        overlayBitmap = motionView.getThumbnailImage();

    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The photo uses FIT logic and the overlay uses CROP, both toward the same width and
        // height.
        Bitmap
                baseBitmap =
                ScalingUtilities.decodeFile(filePath, width, height, ScalingUtilities.ScalingLogic.FIT);

        Bitmap
                overlayReSizedBitmap =
                ScalingUtilities.createScaledBitmap(overlayBitmap, width, height, ScalingUtilities.ScalingLogic.CROP);

        int cameraPhotoOrientation = ImageRotationDetectorHelper.getCameraPhotoOrientation(filePath);
        Matrix mat = new Matrix();
        // preRotate takes degrees, so an orientation of 90 makes createBitmap turn an 800x600
        // photo into 600x800.
        mat.preRotate(cameraPhotoOrientation);

        // If rotation fails, even from OutOfMemoryError, the error is only logged and the
        // unrotated photo goes on to be combined.
        try {
            baseBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), mat, true);
        } catch (OutOfMemoryError ooe) {
            ooe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageUtils.combineAnimatedImages(baseBitmap, overlayReSizedBitmap, fileUtils, true);
        return null;
    }

    /**
     * The hosting context implements this to be told when processing ends.
     */
    public interface AnimatedStickerSaverCallback {
        void onAnimatedStickerProcessingFinished();
    }
}
