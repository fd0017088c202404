package com.dortafen.snappetize.widget.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dortafen.snappetize.datamodels.Layer;

import pl.droidsonroids.gif.GifDrawable;

/**
 * A sticker that shows the GIF's current frame in the box of its still bitmap, or the still
 * bitmap when gifDrawable is null. Locked stickers need a signed-in user to be saved.
 */
public class AnimatedImageEntity extends ImageEntity {

    private final GifDrawable gifDrawable;
    private boolean locked;

    public AnimatedImageEntity(Layer layer, Bitmap bitmap, int canvasWidth, int canvasHeight, Context context, GifDrawable gifDrawable) {
        super(layer, bitmap, canvasWidth, canvasHeight);
        this.gifDrawable = gifDrawable;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isAnimated() {
        return gifDrawable != null;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint) {
        if (gifDrawable != null) {
            gifDrawable.setBounds(0, 0, getWidth(), getHeight());
            gifDrawable.draw(canvas);
        } else {
            super.drawContent(canvas, paint);
        }
    }
}
