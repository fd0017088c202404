package com.dortafen.snappetize.utils.tiltshift;

import android.graphics.Bitmap;

import com.dortafen.snappetize.utils.FileUtils;

/**
 * The tilt-shift blur shared by ImageLinearBlur and ImageRadialBlur. It works on ARGB pixel
 * arrays (Bitmap.getPixels / setPixels): the focus area keeps its pixels, the rest fades into a
 * blurred copy over a transition as wide as the focus area.
 */
public class BlurUtils {

    public BlurUtils() {
    }

    /**
     * The bitmap's ARGB pixels; the bitmap is recycled.
     */
    static int[] pixelsOf(Bitmap source) {
        int[] pixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(pixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        source.recycle();
        return pixels;
    }

    /**
     * Writes the pixels as the blurred temp file.
     */
    static void saveBlurred(int[] pixels, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        new FileUtils().saveBlurredBitmapFile(result);
    }

    /**
     * Sharp horizontal band of half height bandHalf round row focusY.
     */
    public void linearTiltShift(int[] pixels, int width, int height, int focusY, int bandHalf) {
        int[] blurred = blurredCopy(pixels, width, height);
        for (int y = 0; y < height; y++) {
            float t = weight(Math.abs(y - focusY), bandHalf);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                pixels[i] = mix(pixels[i], blurred[i], t);
            }
        }
    }

    /**
     * Sharp circle of the given radius round (focusX, focusY).
     */
    public void radialTiltShift(int[] pixels, int width, int height, int focusX, int focusY, int radius) {
        int[] blurred = blurredCopy(pixels, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float t = weight((float) Math.hypot(x - focusX, y - focusY), radius);
                pixels[i] = mix(pixels[i], blurred[i], t);
            }
        }
    }

    /**
     * Three box blurs (close to a Gaussian) with a radius of 1/60 of the shorter side.
     */
    private int[] blurredCopy(int[] pixels, int width, int height) {
        int radius = Math.max(1, Math.min(width, height) / 60);
        int[] a = pixels.clone();
        int[] b = new int[a.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(a, b, width, height, radius, true);
            boxBlur(b, a, height, width, radius, false);
        }
        return a;
    }

    /**
     * One sliding-window pass along rows (horizontal) or columns; lines and length are swapped by
     * the caller for the column pass.
     */
    private void boxBlur(int[] src, int[] dst, int lines, int length, int radius, boolean horizontal) {
        int stride = horizontal ? 1 : lines;
        int lineStep = horizontal ? length : 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int c = src[base + clamp(k, length) * stride];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            int n = 2 * radius + 1;
            for (int k = 0; k < length; k++) {
                dst[base + k * stride] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                int out = src[base + clamp(k - radius, length) * stride];
                int in = src[base + clamp(k + radius + 1, length) * stride];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * 0 inside the focus area, growing to 1 over the next {@code size} pixels.
     */
    private static float weight(float distance, float size) {
        return Math.max(0f, Math.min(1f, (distance - size) / Math.max(1f, size)));
    }

    private static int mix(int sharp, int blurred, float t) {
        if (t <= 0f) return sharp;
        if (t >= 1f) return blurred;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int s = (sharp >>> shift) & 0xff;
            int b = (blurred >>> shift) & 0xff;
            out |= Math.round(s + (b - s) * t) << shift;
        }
        return out;
    }
}
