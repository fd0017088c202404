/*
 * Draws a still bitmap in a box of its own pixel size, and at construction picks the baseScale
 * that MotionEntity uses when it draws, hit-tests and centres the sticker.
 */
package com.dortafen.snappetize.widget.entity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dortafen.snappetize.datamodels.Layer;

/**
 * A still sticker. It first shows at most STICKER_SIZE of the view's shorter side.
 */
public class ImageEntity extends MotionEntity {

    private static final float STICKER_SIZE = 0.4f;

    protected final Bitmap bitmap;

    public ImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight) {
        super(layer, canvasWidth, canvasHeight);
        this.bitmap = bitmap;
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > 0) {
            // The scale only shrinks and never enlarges: on a 1080x1920 canvas an 800x600 bitmap
            // gets min(1, 0.4*1080/800) = 0.54, while a 100x100 bitmap would get 4.32 and is
            // capped at 1; an empty bitmap skips the division and keeps 1.
            baseScale = Math.min(1.0f, STICKER_SIZE * Math.min(canvasWidth, canvasHeight) / longest);
        }
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
