package com.dortafen.snappetize.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the next screen.
 */
public class NavigationUtils {

    public static final int REQUEST_CODE_NEXT_ACTIVITY = 800;

    public static void startNextActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * Starts the screen for a result with request code 800.
     */
    public static void startNextActivityForResult(Context context, Class<?> activityClass) {
        ((Activity) context).startActivityForResult(new Intent(context, activityClass), REQUEST_CODE_NEXT_ACTIVITY);
    }
}
