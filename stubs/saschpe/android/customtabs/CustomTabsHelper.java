// Stand-in for saschpe's Android CustomTabs helper (saschpe.android:customtabs, not served): opens
// a URL in a Custom Tabs browser when one is installed, otherwise hands it to a fallback.
package saschpe.android.customtabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

public class CustomTabsHelper {

    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    /** Asks the browser to keep the app's process alive (it binds KeepAliveService) while the tab is open. */
    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
        intent.putExtra(EXTRA_KEEP_ALIVE, keepAliveIntent);
    }

    public static void openCustomTab(Context context, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
        // the default browser first, then any other browser, that offers Custom Tabs
        List<String> browsers = new ArrayList<>();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        String packageName = CustomTabsClient.getPackageName(context, browsers);
        if (packageName == null) {
            fallback.openUri(context, uri);
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(context, uri);
        }
    }

    /** Opens the Uri when no Custom Tabs browser is installed. */
    public interface CustomTabFallback {
        void openUri(Context context, Uri uri);
    }
}
