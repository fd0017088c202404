/*
 * Adds two sticker queries on top of MotionView, each scanning the live entity list for
 * AnimatedImageEntity instances. onDraw chains redraws while any sticker reports that it is
 * animated.
 */
package com.dortafen.snappetize.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.dortafen.snappetize.widget.entity.AnimatedImageEntity;
import com.dortafen.snappetize.widget.entity.MotionEntity;

/**
 * MotionView that also holds GIF stickers and keeps redrawing while one is on it, so their
 * frames move on.
 */
public class AnimatedMotionView extends MotionView {

    public AnimatedMotionView(Context context) {
        super(context);
    }

    public AnimatedMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * True when at least one GIF sticker is locked; other entity types never count.
     */
    public boolean checkIfHasLockedSticker() {
        for (MotionEntity entity : getEntities()) {
            if (entity instanceof AnimatedImageEntity && ((AnimatedImageEntity) entity).isLocked()) {
                return true;
            }
        }
        return false;
    }

    public boolean checkIfHasAnimatedSticker() {
        for (MotionEntity entity : getEntities()) {
            if (entity instanceof AnimatedImageEntity && ((AnimatedImageEntity) entity).isAnimated()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw asks for another on the next display frame, so the view redraws at frame rate
        // until no animated sticker remains, then stops by itself.
        if (checkIfHasAnimatedSticker()) {
            postInvalidateOnAnimation();
        }
    }
}
