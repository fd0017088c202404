// Stand-in for ArthurHub's Android Image Cropper (com.theartofdev.edmodo:android-image-cropper, not
// served): shows a photo fit-centred with a movable crop window of a fixed aspect ratio (the largest
// that fits, centred, with guidelines) and crops the photo's own pixels to that window.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.InputStream;

/**
 * Fit-centre, a rectangle and on-guidelines are the only behaviours, and the enum setters,
 * setFixedAspectRatio and setShowProgressBar ignore their arguments; the library also offers an
 * oval shape, other guideline modes and a freely sized window.
 */
public class CropImageView extends FrameLayout {

    public enum Guidelines { ON }

    public enum CropShape { RECTANGLE }

    public enum ScaleType { FIT_CENTER }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ProgressBar progressBar;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap bitmap;
    /** The crop window in the photo's pixels. */
    private final RectF window = new RectF();
    private int aspectRatioX = 1;
    private int aspectRatioY = 1;
    private float lastX;
    private float lastY;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        fitWindow();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        // the window always keeps the aspect ratio
    }

    public void setGuidelines(Guidelines guidelines) {
        // always on
    }

    public void setCropShape(CropShape cropShape) {
        // rectangle only
    }

    public void setScaleType(ScaleType scaleType) {
        // fit-centre only
    }

    public void setShowProgressBar(boolean showProgressBar) {
        // always shown while loading
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /** Decodes the image off the main thread, then shows it with a fitted window. */
    public void setImageUriAsync(Uri uri) {
        // A failed decode leaves the view empty and only prints the stack trace; the library
        // reports load results through an OnSetImageUriCompleteListener, which this stub does not
        // offer.
        progressBar.setVisibility(View.VISIBLE);
        Context context = getContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap decoded = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap result = decoded;
            mainHandler.post(() -> {
                progressBar.setVisibility(View.GONE);
                bitmap = result;
                fitWindow();
            });
        });
    }

    /** Crops the photo to the window off the main thread and hands the result to the listener. */
    public void getCroppedImageAsync() {
        Bitmap source = bitmap;
        RectF rect = new RectF(window);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            CropResult result;
            try {
                if (source == null) {
                    throw new IllegalStateException("No image loaded");
                }
                int x = Math.round(rect.left);
                int y = Math.round(rect.top);
                int w = Math.min(Math.round(rect.width()), source.getWidth() - x);
                int h = Math.min(Math.round(rect.height()), source.getHeight() - y);
                result = new CropResult(Bitmap.createBitmap(source, x, y, w, h), null);
            } catch (Exception e) {
                result = new CropResult(null, e);
            }
            CropResult done = result;
            mainHandler.post(() -> listener.onCropImageComplete(this, done));
        });
    }

    /** The largest window of the ratio that fits the photo, centred. */
    private void fitWindow() {
        if (bitmap == null) return;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (w * aspectRatioY > h * aspectRatioX) {
            w = h * aspectRatioX / aspectRatioY;
        } else {
            h = w * aspectRatioY / aspectRatioX;
        }
        float left = (bitmap.getWidth() - w) / 2f;
        float top = (bitmap.getHeight() - h) / 2f;
        window.set(left, top, left + w, top + h);
        invalidate();
    }

    /** Where the photo is shown: fit-centred in the padded view. */
    private RectF imageRect() {
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availW / bitmap.getWidth(), availH / bitmap.getHeight());
        float left = getPaddingLeft() + (availW - bitmap.getWidth() * scale) / 2f;
        float top = getPaddingTop() + (availH - bitmap.getHeight() * scale) / 2f;
        return new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF image = imageRect();
        float scale = image.width() / bitmap.getWidth();
        RectF crop = new RectF(image.left + window.left * scale, image.top + window.top * scale,
                image.left + window.right * scale, image.top + window.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        canvas.drawRect(crop.left, crop.top, crop.right, crop.bottom, linePaint);
        for (int i = 1; i < 3; i++) {
            float x = crop.left + crop.width() * i / 3f;
            float y = crop.top + crop.height() * i / 3f;
            canvas.drawLine(x, crop.top, x, crop.bottom, linePaint);
            canvas.drawLine(crop.left, y, crop.right, y, linePaint);
        }
    }

    /** A drag moves the window, kept inside the photo. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A drag only moves the window: unlike the library, where its edges and corners can be
        // dragged to resize it, it keeps the size fitWindow gave it.
        if (bitmap == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = imageRect().width() / bitmap.getWidth();
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                dx = Math.max(-window.left, Math.min(bitmap.getWidth() - window.right, dx));
                dy = Math.max(-window.top, Math.min(bitmap.getHeight() - window.bottom, dy));
                window.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * This result holds only the bitmap and the error; the library's result also carries the
     * source uri and the crop rectangle.
     */
    public static class CropResult {

        private final Bitmap bitmap;
        private final Exception error;

        CropResult(Bitmap bitmap, Exception error) {
            this.bitmap = bitmap;
            this.error = error;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }
    }
}
