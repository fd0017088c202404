/*
 * Each getter and setter goes through getPrefs, which opens the one file named by PREFS_NAME from
 * the application context, so values written from one screen are read back on another. Setters use
 * apply, which updates the in-memory values at once and writes to disk in the background, so a
 * read right after a set sees the new value. Path getters return null and flag getters return
 * false when nothing is stored.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortafen.snappetize.SnappetizeApp;

/**
 * The app's stored settings and the temp paths of the photo being edited.
 * A null Context falls back to the application, so every caller reaches the same store.
 */
public class SharedPreferenceUtils {

    /**
     * Renaming this file name or any key below makes stored values unreachable, because data
     * already on the device stays under the old name.
     */
    private static final String PREFS_NAME = "snappetize_prefs";

    private static final String KEY_HAS_SEEN_ONBOARDING = "has_seen_onboarding";
    private static final String KEY_HAS_CHECKED_PRIVACY_POLICY = "has_checked_privacy_policy";
    private static final String KEY_TEMP_FILE_PATH = "temp_file_path";
    private static final String KEY_TEMP_EDITED_FILE_PATH = "temp_edited_file_path";
    private static final String KEY_TEMP_BLURRED_FILE_PATH = "temp_blurred_file_path";
    private static final String KEY_TEMP_SHARED_FILE_PATH = "temp_shared_file_path";
    private static final String KEY_TEMP_ROTATION_PATH = "temp_rotation_path";

    private static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            context = SnappetizeApp.getInstance();
        }
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stays false until setHasSeenOnboarding(true) is called, so a fresh install or cleared app
     * data reads false.
     */
    public static boolean getHasSeenOnboarding(Context context) {
        return getPrefs(context).getBoolean(KEY_HAS_SEEN_ONBOARDING, false);
    }

    public static void setHasSeenOnboarding(Context context, boolean hasSeenOnboarding) {
        getPrefs(context).edit().putBoolean(KEY_HAS_SEEN_ONBOARDING, hasSeenOnboarding).apply();
    }

    public static boolean getHasCheckedPrivacyPolicy(Context context) {
        return getPrefs(context).getBoolean(KEY_HAS_CHECKED_PRIVACY_POLICY, false);
    }

    public static void setHasCheckedPrivacyPolicy(Context context, boolean hasChecked) {
        getPrefs(context).edit().putBoolean(KEY_HAS_CHECKED_PRIVACY_POLICY, hasChecked).apply();
    }

    /**
     * Null means no photo path has been stored yet, or clearPrefs has removed it.
     */
    public static String getPrefsTempFilePath(Context context) {
        return getPrefs(context).getString(KEY_TEMP_FILE_PATH, null);
    }

    public static void setPrefsTempFilePath(Context context, String path) {
        getPrefs(context).edit().putString(KEY_TEMP_FILE_PATH, path).apply();
    }

    /**
     * Each temp path has its own key, so storing one never overwrites another.
     */
    public static String getPrefsTempEditedFilePath(Context context) {
        return getPrefs(context).getString(KEY_TEMP_EDITED_FILE_PATH, null);
    }

    public static void setPrefsTempEditedFilePath(Context context, String path) {
        getPrefs(context).edit().putString(KEY_TEMP_EDITED_FILE_PATH, path).apply();
    }

    public static String getPrefsTempBlurredFilePath(Context context) {
        return getPrefs(context).getString(KEY_TEMP_BLURRED_FILE_PATH, null);
    }

    public static void setPrefsTempBlurredFilePath(Context context, String path) {
        getPrefs(context).edit().putString(KEY_TEMP_BLURRED_FILE_PATH, path).apply();
    }

    public static String getPrefsTempSharedFilePath(Context context) {
        return getPrefs(context).getString(KEY_TEMP_SHARED_FILE_PATH, null);
    }

    public static void setPrefsTempSharedFilePath(Context context, String path) {
        getPrefs(context).edit().putString(KEY_TEMP_SHARED_FILE_PATH, path).apply();
    }

    /**
     * Written alongside the other temp paths and removed by clearPrefs together with them.
     */
    public static void setPrefsTempRotationPath(Context context, String path) {
        getPrefs(context).edit().putString(KEY_TEMP_ROTATION_PATH, path).apply();
    }

    /**
     * Forgets the photo's temp paths; the onboarding and privacy choices stay.
     */
    public static void clearPrefs(Context context) {
        // All five removals go into one editor, so they are applied together rather than key by
        // key.
        getPrefs(context).edit()
                .remove(KEY_TEMP_FILE_PATH)
                .remove(KEY_TEMP_EDITED_FILE_PATH)
                .remove(KEY_TEMP_BLURRED_FILE_PATH)
                .remove(KEY_TEMP_SHARED_FILE_PATH)
                .remove(KEY_TEMP_ROTATION_PATH)
                .apply();
    }
}
