package com.dortafen.snappetize.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;

/**
 * Tints drawables in place.
 */
public class ThemeUtil {

    public static void tintToolbarNavigationIcon(Activity activity, Toolbar toolbar, int color) {
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            tintDrawableColor(navigationIcon, color);
            toolbar.setNavigationIcon(navigationIcon);
        }
    }

    /**
     * Tints this Drawable instance itself, so the caller can set it afterwards.
     */
    public static void tintDrawableColor(Drawable drawable, int color) {
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
