/*
 * Background task that decodes the image at filePath scaled to fit width by height, rotates it by
 * the orientation read from that file, and saves it through the shared FileUtils to the public
 * Pictures folder. Because saveBitmapFile runs inside doInBackground, its onBitmapToBeSaved
 * callback fires on the background thread, before onImageProcessingFinished reaches the Context on
 * the main thread. The finish callback fires even when nothing was saved, unless the task was
 * cancelled.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;

public class ImageSavingProcessor extends AsyncTask<Void, Void, Void> {

    int width, height;
    FileUtils fileUtils;
    String filePath;
    ImageSavingCallback imageSavingCallbackListener;

    public ImageSavingProcessor(Context mContext, int width, int height, FileUtils fileUtils, String filePath){
        this.width = width;
        this.height = height;
        this.fileUtils = fileUtils;
        this.filePath = filePath;
        // The Context must implement ImageSavingCallback or this cast throws ClassCastException.
        imageSavingCallbackListener = (ImageSavingCallback) mContext;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!isCancelled())
            imageSavingCallbackListener.onImageProcessingFinished();
    }

    @Override
    protected Void doInBackground(Void... params) {

        Bitmap b = ScalingUtilities.decodeFile(filePath, width, height, ScalingUtilities.ScalingLogic.FIT);

        int rotation = ImageRotationDetectorHelper.getCameraPhotoOrientation(filePath);
        Matrix rotateMatrix = new Matrix();
        // preRotate takes degrees, so a value of 90 turns a 400 by 300 bitmap into 300 by 400.
        rotateMatrix.preRotate(rotation);

          /*
        Create a rotated bitmap from the decoded bitmap
        * using createBitmap with the rotation matrix.
        */
        if (b != null) {
            try {
                // If createBitmap fails, b keeps the unrotated decoded bitmap, and that version is
                // what gets saved.
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
                        rotateMatrix, true);
            } catch (OutOfMemoryError e){
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // When decoding gave null, nothing is written and no FileUtils callback fires.
        if (b != null){
            fileUtils.saveBitmapFile(b);
        }

        return null;
    }

    public interface ImageSavingCallback{
        void onImageProcessingFinished();
    }
}
