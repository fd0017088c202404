package com.dortafen.snappetize.utils;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Reads how far a photo must be turned clockwise to stand upright.
 */
public class ImageRotationDetectorHelper {

    /**
     * Degrees from the photo's EXIF orientation: 0, 90, 180 or 270. Files without EXIF, or that
     * can't be read, give 0.
     */
    public static int getCameraPhotoOrientation(String imagePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException | RuntimeException e) {
            Log.e("TAG", "Exif", e);
        }
        return rotate;
    }
}
