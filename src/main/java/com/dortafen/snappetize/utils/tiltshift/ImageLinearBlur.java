package com.dortafen.snappetize.utils.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Writes the photo at path with a sharp horizontal band through the focus point and the rest
 * blurred, stores it as the blurred temp file and reports to the context's
 * imageLinearBlurCallback. The focus point is in the view's space; the view shows the
 * origWidth x origHeight photo fit-centred.
 */
public class ImageLinearBlur extends AsyncTask<Void, Void, Boolean> {

    private final int focusY;
    private final int origWidth;
    private final int origHeight;
    private final int viewWidth;
    private final int viewHeight;
    private final String path;
    private final Context context;

    public ImageLinearBlur(int focusX, int focusY, int origWidth, int origHeight, int viewWidth, int viewHeight, String path, Context context) {
        this.focusY = focusY;
        this.origWidth = origWidth;
        this.origHeight = origHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.path = path;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Bitmap source = BitmapFactory.decodeFile(path);
            if (source == null) return false;
            int w = source.getWidth();
            int h = source.getHeight();

            // view -> shown photo (fit-centre) -> decoded bitmap
            float scale = Math.min(viewWidth / (float) origWidth, viewHeight / (float) origHeight);
            float top = (viewHeight - origHeight * scale) / 2f;
            int y = Math.round((focusY - top) / scale * h / origHeight);

            int[] pixels = BlurUtils.pixelsOf(source);
            new BlurUtils().linearTiltShift(pixels, w, h, y, h / 10);
            BlurUtils.saveBlurred(pixels, w, h);
            return true;
        } catch (Exception e) {
            Log.e("TAG", "Linear blur failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        ((imageLinearBlurCallback) context).imageLinearBlurFinished(ok);
    }

    public interface imageLinearBlurCallback {
        void imageLinearBlurFinished(Boolean success);
    }
}
