/*
 * Runs in the background to apply a color filter to the photo at filePath and save the result.
 * ImageUtils renders the filtered bitmap at the given width and height, and
 * FileUtils.saveEditedBitmapFile writes it. The hosting context is then notified on the main
 * thread.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.os.AsyncTask;

import com.dortafen.snappetize.R;

public class ColorFilterSaver extends AsyncTask<Void, Void, Void> {
    Bitmap overlayBitmap;
    int width, height;
    ImageUtils imageUtils;
    FileUtils fileUtils;
    String filePath;
    colorFilterSaverCallback colorFilterSaverCallbackListener;
    ColorFilter colorFilter;

    public ColorFilterSaver(Context context, int width, int height, ImageUtils imageUtils, FileUtils fileUtils, String filePath, ColorFilter colorFilter) {
        overlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_watermark);
        this.width = width;
        this.height = height;
        this.imageUtils = imageUtils;
        this.fileUtils = fileUtils;
        this.filePath = filePath;
        // The context must implement colorFilterSaverCallback, or this cast throws
        // ClassCastException.
        colorFilterSaverCallbackListener = (colorFilterSaverCallback) context;
        this.colorFilter = colorFilter;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The listener is called after doInBackground returns even when loading or saving failed,
        // because those errors are only logged.
        if (!isCancelled()) {
            colorFilterSaverCallbackListener.onImageProcessingFinished();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap bmp;
        // If loading the filtered bitmap throws, the save call is skipped and the exception is
        // printed.
        try {
            bmp = imageUtils.loadBitmapFromViewWithPaint(colorFilter, filePath, width, height);
            fileUtils.saveEditedBitmapFile(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The hosting context implements this to react once the filtered image has been handled.
     */
    public interface colorFilterSaverCallback {
        void onImageProcessingFinished();
    }
}
