/*
 * Stores the tracker's values as strings and ints in the private "optimise_tracker"
 * SharedPreferences file and reads them back with fixed defaults.
 */
package com.pelrilix.sdk.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tracker's cache: its own SharedPreferences file.
 */
public class Preference {

    private static final String PREFS_NAME = "optimise_tracker";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value, Context context) {
        // apply writes to memory at once and to disk in the background, and reports no result.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(String key, Context context) {
        // A missing key yields null.
        return prefs(context).getString(key, null);
    }

    public static int getInt(String key, Context context) {
        // A missing key yields 0, which cannot be told apart from a stored 0.
        return prefs(context).getInt(key, 0);
    }
}
