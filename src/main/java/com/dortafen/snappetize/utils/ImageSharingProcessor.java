/*
 * Runs the watermarking off the main thread: doInBackground decodes the photo at filePath upright
 * to fit width x height and hands it, with the watermark, to ImageUtils.combineWatermark, which
 * writes the shared file; onPostExecute then tells the context on the main thread.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dortafen.snappetize.R;

/**
 * Draws img_watermark on the upright photo at filePath and writes it through
 * FileUtils.createShareBitmapFile as the shared file.
 */
public class ImageSharingProcessor extends AsyncTask<Void, Void, Void> {

    Context mContext;
    int width, height;
    ImageUtils imageUtils;
    FileUtils fileUtils;
    String filePath;
    Bitmap watermarkBitmap;
    imageSharingCallback imageSharingCallbackListener;

    public interface imageSharingCallback {
        void onImageProcessingFinished();
    }

    /**
     * mContext must implement imageSharingCallback.
     */
    public ImageSharingProcessor(Context mContext, int width, int height, ImageUtils imageUtils,
                                 FileUtils fileUtils, String filePath) {
        this.mContext = mContext;
        this.width = width;
        this.height = height;
        this.imageUtils = imageUtils;
        this.fileUtils = fileUtils;
        this.filePath = filePath;
        // The watermark is decoded once in the constructor, on the calling thread, so the
        // background step only draws it.
        watermarkBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_watermark);
        // The cast throws ClassCastException at construction if the context doesn't implement the
        // callback.
        imageSharingCallbackListener = (imageSharingCallback) mContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap b = ImageUtils.decodeUpright(filePath, width, height);
        // A photo that can't be decoded writes nothing, yet onPostExecute still reports
        // completion.
        if (b != null) {
            imageUtils.combineWatermark(b, watermarkBitmap, fileUtils, mContext);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        imageSharingCallbackListener.onImageProcessingFinished();
    }
}
