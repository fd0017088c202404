/*
 * Opens web pages in a Custom Tab styled for the app. startCustomTab gets a builder from
 * getDefaultCustomTabsIntentBuilder, adds slide animations, builds the intent, marks it keep-alive
 * and opens the parsed URL. A WebViewFallback is passed so the page can still be shown without a
 * Custom Tabs browser. The builder's close icon comes from getBitmapFromVectorDrawable, which
 * tints a vector drawable and draws it into a bitmap. Every call uses the Context given to the
 * constructor.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.dortafen.snappetize.R;

import saschpe.android.customtabs.CustomTabsHelper;
import saschpe.android.customtabs.WebViewFallback;

public class CustomChromeTabUtils {

    /**
     * Public page addresses that callers can pass to startCustomTab.
     */
    public static final String TERMS_CONDITIONS_URL = "https://company.example/about/app/terms-condition/";
    public static final String PRIVACY_POLICY = "https://company.example/about/app/privacy-policy/";
    private Context mContext;

    public CustomChromeTabUtils(Context context) {
        mContext = context;
    }

    /**
     * The url string goes through Uri.parse unchanged, so callers must pass a full address.
     */
    public void startCustomTab(String url) {
        /* Create an Intent builder */
        CustomTabsIntent.Builder intentBuilder = getDefaultCustomTabsIntentBuilder();
        /* Set start and exit animations */
        intentBuilder.setStartAnimations(mContext, R.anim.slide_in_right, R.anim.slide_out_left);
        // Exit animations run in reverse of the start ones, sliding the tab out to the right as
        // the caller returns from the left.
        intentBuilder.setExitAnimations(mContext, R.anim.slide_in_left, R.anim.slide_out_right);
        /* Build custom tabs intent */
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        /* Keep alive for preloading */
        CustomTabsHelper.addKeepAliveExtra(mContext, customTabsIntent.intent);
        // The keep-alive extra is added before opening so the tab intent carries it when launched.
        CustomTabsHelper.openCustomTab(mContext, customTabsIntent, Uri.parse(url), new WebViewFallback());
    }


    /**
     * Returns an unbuilt builder so startCustomTab can still add animations before calling build.
     */
    private CustomTabsIntent.Builder getDefaultCustomTabsIntentBuilder() {
        Bitmap bitmap = getBitmapFromVectorDrawable(R.drawable.btn_back_purple_24px);
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder()
                .addDefaultShareMenuItem()  // Add a share menu item
                .setToolbarColor(ContextCompat.getColor(mContext, R.color.colorPrimary))// Modify toolbar color
                .setShowTitle(true)// Show page title
                .setCloseButtonIcon(bitmap);
        return intentBuilder;
    }

    /**
     * setCloseButtonIcon needs a Bitmap, so the vector is rasterized here. A missing drawable
     * gives null instead of a bitmap.
     */
    private Bitmap getBitmapFromVectorDrawable(@DrawableRes int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(mContext, drawableId);

        if (drawable == null) {
            return null;
        }

        // Before Lollipop the drawable is wrapped and mutated so tinting works and does not change
        // other users of the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        DrawableCompat.wrap(drawable);
        DrawableCompat
                .setTint(drawable, ContextCompat.getColor(mContext, R.color.baseColorFilterSolo));

        // The bitmap takes the drawable's intrinsic pixel size. For example, a vector declared
        // 24dp wide is 72 pixels on a 3x density screen. ARGB_8888 keeps the icon's transparent
        // areas.
        final Bitmap bitmap = Bitmap
                .createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds match the whole canvas so the drawable fills the bitmap exactly.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
