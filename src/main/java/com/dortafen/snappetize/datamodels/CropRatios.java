package com.dortafen.snappetize.datamodels;

/**
 * A crop aspect ratio, width to height.
 */
public class CropRatios {

    private int widthRatio;
    private int heightRatio;

    public CropRatios(int widthRatio, int heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public int getHeightRatio() {
        return heightRatio;
    }

    /**
     * The ratio as "w:h", e.g. "3:2".
     */
    public String getAspectRatio() {
        return widthRatio + ":" + heightRatio;
    }
}
