package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;

import com.dortafen.snappetize.datamodels.ColorFilters;

/**
 * Colour filters for the editors and the drawing the savers do. Every adjustment takes the
 * editors' -100..100 value, where 0 leaves the photo unchanged.
 */
public class ImageUtils {

    public ColorFilter brightnessColorFilter(float brightness) {
        return new ColorMatrixColorFilter(brightnessMatrix(brightness));
    }

    public ColorFilter contrastColorFilter(int contrast) {
        return new ColorMatrixColorFilter(contrastMatrix((contrast + 100f) / 100f));
    }

    public ColorFilter saturationColorFilter(float saturation) {
        return new ColorMatrixColorFilter(saturationMatrix((saturation + 100f) / 100f));
    }

    public ColorFilter setColorTemperature(int temperature) {
        return new ColorMatrixColorFilter(temperatureMatrix(temperature));
    }

    /**
     * Contrast and saturation come as factors (FilterActivity divides the stored value by 100),
     * where 1 leaves the photo unchanged: 1.2 matches the editors' 20. Brightness and temperature
     * come in the editors' units.
     */
    public ColorFilter setPresetFilter(int temperature, float contrast, float saturation, float brightness) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.postConcat(temperatureMatrix(temperature));
        colorMatrix.postConcat(contrastMatrix(contrast));
        colorMatrix.postConcat(saturationMatrix(saturation));
        colorMatrix.postConcat(brightnessMatrix(brightness));
        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * The filter's colour at the given alpha (0..255), laid over the photo in OVERLAY mode.
     */
    public ColorFilter setColorFilter(ColorFilters colorFilters, int alpha) {
        int color = colorFilters.getFilterColor();
        return new PorterDuffColorFilter(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)),
                PorterDuff.Mode.OVERLAY);
    }

    /**
     * The photo at filePath, turned upright and drawn through colorFilter at width x height.
     */
    public Bitmap loadBitmapFromViewWithPaint(ColorFilter colorFilter, String filePath, int width, int height) {
        Bitmap photo = decodeUpright(filePath, width, height);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(colorFilter);
        canvas.drawBitmap(photo, null, new Rect(0, 0, width, height), paint);
        return result;
    }

    /**
     * What the view shows, drawn onto a bitmap of its size.
     */
    public Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws overlay over base, stretched to base's size. A frame of an animated sticker is saved
     * with saveAnimatedBitmapFile, a still result as the edited file.
     */
    public void combineAnimatedImages(Bitmap base, Bitmap overlay, FileUtils fileUtils, boolean animated) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        canvas.drawBitmap(overlay, null, new Rect(0, 0, base.getWidth(), base.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        if (animated) {
            fileUtils.saveAnimatedBitmapFile(result);
        } else {
            fileUtils.saveEditedBitmapFile(result);
        }
    }

    /**
     * Draws the watermark in the bottom right corner of base, a quarter of its width wide, and
     * writes the result as the shared file.
     */
    public void combineWatermark(Bitmap base, Bitmap watermark, FileUtils fileUtils, Context context) {
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, null);
        int markWidth = Math.max(1, base.getWidth() / 4);
        int markHeight = Math.max(1, markWidth * watermark.getHeight() / watermark.getWidth());
        int margin = base.getWidth() / 40;
        int right = base.getWidth() - margin;
        int bottom = base.getHeight() - margin;
        canvas.drawBitmap(watermark, null, new Rect(right - markWidth, bottom - markHeight, right, bottom),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        fileUtils.createShareBitmapFile(result, context);
    }

    /**
     * The photo at filePath decoded to fit width x height, the upright size, and turned upright by
     * its EXIF orientation (a photo stored sideways is decoded with the sides swapped); null when
     * it can't be read.
     */
    public static Bitmap decodeUpright(String filePath, int width, int height) {
        int degrees = ImageRotationDetectorHelper.getCameraPhotoOrientation(filePath);
        Bitmap photo = degrees % 180 == 0
                ? ScalingUtilities.decodeFile(filePath, width, height, ScalingUtilities.ScalingLogic.FIT)
                : ScalingUtilities.decodeFile(filePath, height, width, ScalingUtilities.ScalingLogic.FIT);
        return photo == null ? null : rotate(photo, degrees);
    }

    /**
     * The bitmap turned clockwise by degrees; the same bitmap when degrees is a whole turn.
     */
    static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static ColorMatrix brightnessMatrix(float brightness) {
        // -100..100 moves every channel by up to half its range.
        float offset = brightness * 1.275f;
        return new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix contrastMatrix(float scale) {
        // Scales around mid grey: the editors' -100 (0) flattens to grey, 100 (2) doubles the
        // spread.
        float translate = 127.5f * (1f - scale);
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix saturationMatrix(float factor) {
        // The editors' -100 (0) is greyscale, 100 (2) twice the colour.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(factor);
        return colorMatrix;
    }

    private static ColorMatrix temperatureMatrix(float temperature) {
        // Warmer raises red and lowers blue, cooler the opposite, by up to a quarter.
        float warmth = temperature / 400f;
        return new ColorMatrix(new float[]{
                1 + warmth, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1 - warmth, 0, 0,
                0, 0, 0, 1, 0});
    }
}
