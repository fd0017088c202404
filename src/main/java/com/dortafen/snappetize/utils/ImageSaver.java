/*
 * Background task that decodes the image at filePath scaled to fit width by height, replaces the
 * stored temp file with that bitmap, and deletes the stored edited file. When the work ends, and
 * if it was not cancelled, it calls imageSaverFinished on the main thread. Its FileUtils is built
 * without a Context, so no FileUtils callback fires.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public class ImageSaver extends AsyncTask<Void, Void, Void> {

    int width, height;
    Context mContext;
    String filePath;
    imageSaverCallback mImageSaverCallback;
    FileUtils fileUtils;
    float degrees;

    public interface imageSaverCallback{
        void imageSaverFinished();
    }

    public ImageSaver(int width, int height, Context mContext, String filePath){
        fileUtils = new FileUtils();
        // The Context must implement imageSaverCallback or this cast throws ClassCastException.
        mImageSaverCallback = (imageSaverCallback) mContext;
        this.width = width;
        this.height = height;
        this.filePath = filePath;
        this.mContext = mContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // If b is null, writeTemporaryBitmapFile still creates a cache file but stores no new
        // path.
        Bitmap b = ScalingUtilities.decodeFile(filePath, width, height, ScalingUtilities.ScalingLogic.FIT);

        // The old temp file is deleted before the write below replaces its stored path; after that
        // the old file would no longer be recorded.
        fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempFilePath(mContext), mContext);
        fileUtils.writeTemporaryBitmapFile(b , mContext);

        fileUtils.deleteFile(SharedPreferenceUtils.getPrefsTempEditedFilePath(mContext), mContext);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (!isCancelled())
            mImageSaverCallback.imageSaverFinished();
    }
}
