package com.dortafen.snappetize.widget.entity;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.dortafen.snappetize.datamodels.Layer;

/**
 * One item on a MotionView. Its Layer holds where it is; the matrix maps the entity's own
 * width x height box onto the view.
 */
public abstract class MotionEntity {

    protected final Layer layer;
    protected final Matrix matrix = new Matrix();
    protected int canvasWidth;
    protected int canvasHeight;

    /**
     * Scale that makes the entity's content fit its size on the view.
     */
    protected float baseScale = 1.0f;

    public MotionEntity(Layer layer, int canvasWidth, int canvasHeight) {
        this.layer = layer;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract void drawContent(Canvas canvas, Paint paint);

    public Layer getLayer() {
        return layer;
    }

    protected void updateMatrix() {
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate(layer.getX() * canvasWidth, layer.getY() * canvasHeight);
    }

    public float absoluteCenterX() {
        return layer.getX() * canvasWidth + getWidth() * baseScale / 2f;
    }

    public float absoluteCenterY() {
        return layer.getY() * canvasHeight + getHeight() * baseScale / 2f;
    }

    public void moveToCanvasCenter() {
        layer.setX((canvasWidth - getWidth() * baseScale) / 2f / canvasWidth);
        layer.setY((canvasHeight - getHeight() * baseScale) / 2f / canvasHeight);
    }

    /**
     * True when the view point (x, y) falls inside the entity's box.
     */
    public boolean pointInLayerRect(float x, float y) {
        updateMatrix();
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }

    public void draw(Canvas canvas, Paint paint) {
        updateMatrix();
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas, paint);
        canvas.restore();
    }
}
