package com.dortafen.snappetize.datamodels;

/**
 * Position of one sticker on the motion view. x and y are the entity's top
 * left corner as fractions of the view's width and height.
 */
public class Layer {

    private float x;
    private float y;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void postTranslate(float dx, float dy) {
        this.x += dx;
        this.y += dy;
    }
}
