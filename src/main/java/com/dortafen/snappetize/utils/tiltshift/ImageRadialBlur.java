package com.dortafen.snappetize.utils.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Writes the photo at path with a sharp circle round the focus point and the rest blurred, stores
 * it as the blurred temp file and reports to the context's ImageBlurCallback. The focus point is
 * in the view's space; the view shows the photo fit-centred.
 */
public class ImageRadialBlur extends AsyncTask<Void, Void, Boolean> {

    private final int viewWidth;
    private final int viewHeight;
    private final Context context;
    private final String path;
    private final int focusX;
    private final int focusY;

    public ImageRadialBlur(int viewWidth, int viewHeight, Context context, String path, int focusX, int focusY) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.context = context;
        this.path = path;
        this.focusX = focusX;
        this.focusY = focusY;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source == null) return false;
            int w = source.getWidth();
            int h = source.getHeight();

            float scale = Math.min(viewWidth / (float) w, viewHeight / (float) h);
            int x = Math.round((focusX - (viewWidth - w * scale) / 2f) / scale);
            int y = Math.round((focusY - (viewHeight - h * scale) / 2f) / scale);

            int[] pixels = BlurUtils.pixelsOf(source);
            new BlurUtils().radialTiltShift(pixels, w, h, x, y, Math.min(w, h) / 5);
            BlurUtils.saveBlurred(pixels, w, h);
            return true;
        } catch (Exception e) {
            Log.e("TAG", "Radial blur failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        ((ImageBlurCallback) context).imageBlurFinished();
    }

    public interface ImageBlurCallback {
        void imageBlurFinished();
    }
}
