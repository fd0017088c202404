/*
 * Builds an OptimiseTrackerModel from the caller's arguments plus device, app and network details,
 * writes it to Preference, then hands it to a new OptimiseTrackerController with event type 0 for
 * installs or 2 for events. The application context is used throughout, so the cache and the
 * single BroadcastReceiver outlive the calling screen. On each later connectivity change that
 * finds the network up and a "pid" still cached, the receiver rebuilds the model from Preference
 * and sends it again. unregisterReceiver stops those repeat sends.
 */
package com.pelrilix.sdk.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelrilix.sdk.controller.OptimiseTrackerController;
import com.pelrilix.sdk.model.OptimiseTrackerModel;
import com.pelrilix.utils.utility.StringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Sends install and event tracking requests. The values of a request are cached in Preference
 * until its answer arrives (OptimiseTrackerController clears them), and a connectivity receiver
 * sends the cached request again when the network comes back.
 */
public class OptimiseAppTracker {

    /**
     * The receiver and its context live in this single instance, which getInstance creates lazily.
     */
    private static OptimiseAppTracker instance;
    private BroadcastReceiver connectivityReceiver;
    private Context receiverContext;

    /**
     * Synchronized so that two first calls on different threads cannot each create an instance.
     */
    public static synchronized OptimiseAppTracker getInstance() {
        if (instance == null) {
            instance = new OptimiseAppTracker();
        }
        return instance;
    }

    // deepLink "YES" asks the server for a deep link to open
    public void trackInstall(String mid, int pid, String status, String ex1, String ex2, String ex3,
                             String ex4, String googleId, String deepLink, Context context) {
        // Installs send "" as ex5, together with the caller's googleId.
        OptimiseTrackerModel model = buildModel(context, mid, pid, ex1, ex2, ex3, ex4, "", googleId);
        model.setStatus(status);
        // Any letter case of "yes" maps to 1; null or any other text maps to 0.
        model.setDeepLink("YES".equalsIgnoreCase(deepLink) ? 1 : 0);
        send(context, model, 0);
    }

    public void trackEvent(String mid, int pid, String action, String ex1, String ex2, String ex3,
                           String ex4, String ex5, String currency, Context context) {
        OptimiseTrackerModel model = buildModel(context, mid, pid, ex1, ex2, ex3, ex4, ex5, "");
        model.setAction(action);
        model.setStrCurrency(currency);
        // For events, status and googleID stay "", and the action carries what happened.
        send(context, model, 2);
    }

    public synchronized void unregisterReceiver(Context context) {
        // Unregisters from receiverContext, the context the receiver was registered on, and clears
        // both fields so that the next send registers a new receiver.
        if (connectivityReceiver != null) {
            receiverContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
            receiverContext = null;
        }
    }

    /**
     * Caches before sending, so the values are already in Preference if the request fails and the
     * network later returns; registration is skipped for an already registered application
     * context, so repeated sends keep one receiver.
     */
    private void send(Context context, OptimiseTrackerModel model, int eventType) {
        Context app = context.getApplicationContext();
        cache(app, model);
        registerReceiver(app);
        // Each send builds its own controller around the application context.
        new OptimiseTrackerController(app).getData(model, eventType);
    }

    private synchronized void registerReceiver(Context app) {
        // getApplicationContext returns the same Application object each time, so after the first
        // send this returns early.
        if (connectivityReceiver != null && receiverContext == app) {
            return;
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the state at registration time is not a change
                if (isInitialStickyBroadcast() || !isConnected(context)
                        || Preference.getString("pid", context) == null) {
                    return;
                }
                OptimiseTrackerModel model = fromCache(context);
                // Installs cache action "" and so are sent again as type 0; an event with a
                // non-empty action is sent again as type 2.
                new OptimiseTrackerController(context).getData(model,
                        StringUtils.isNullOrEmpty(model.getAction()) ? 0 : 2);
            }
        };
        receiverContext = app;
        // Registered without a Handler, so onReceive, its cache reads and the controller creation
        // run on the main thread.
        app.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private OptimiseTrackerModel buildModel(Context context, String mid, int pid, String ex1, String ex2,
                                            String ex3, String ex4, String ex5, String googleId) {
        Context app = context.getApplicationContext();
        OptimiseTrackerModel model = new OptimiseTrackerModel();
        // the app passes no application key
        model.setStrApplicationKey("");
        model.setIntMid(mid);
        model.setIntPid(String.valueOf(pid));
        model.setStrExt1(ex1);
        model.setStrExt2(ex2);
        model.setStrExt3(ex3);
        model.setStrExt4(ex4);
        model.setStrExt5(ex5);
        model.setGoogleID(googleId);
        // The label the package manager loads for the app is used as the app id.
        model.setStrAppID(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        model.setAppPackageName(app.getPackageName());
        try {
            // The versionName of the installed package; a NameNotFoundException leaves "" instead.
            model.setAppVersion(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            model.setAppVersion("");
        }
        model.setAndroid_ID(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        model.setDeviceBuildNumber(Build.ID);
        model.setDeviceOsVersion("Android " + Build.VERSION.RELEASE);
        model.setDeviceName(Build.MODEL);
        model.setDeviceIp(deviceIp());
        model.setNetworkCarrier(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Wi-Fi counts only when the active network is both connected and of TYPE_WIFI; mobile
        // data or no network gives 0.
        model.setWifiState(network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0);
        return model;
    }

    /**
     * Used only by the receiver; a null active network counts as disconnected.
     */
    private static boolean isConnected(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static String deviceIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and then falls through to "".
            e.printStackTrace();
        }
        return "";
    }

    // under the keys OptimiseTrackerController.clearValuesFromCache clears
    private static void cache(Context app, OptimiseTrackerModel model) {
        // Each put is a separate apply, which updates the in-memory preferences at once, so the
        // receiver's "pid" check sees the new values before the disk write finishes.
        Preference.putString("app_key", model.getStrApplicationKey(), app);
        Preference.putString("mid", model.getIntMid(), app);
        Preference.putString("app_id", model.getStrAppID(), app);
        // "pid" is the key the receiver checks to decide whether a repeat send is pending.
        Preference.putString("pid", model.getIntPid(), app);
        Preference.putString("ex1", model.getStrExt1(), app);
        Preference.putString("ex2", model.getStrExt2(), app);
        Preference.putString("ex3", model.getStrExt3(), app);
        Preference.putString("ex4", model.getStrExt4(), app);
        Preference.putString("ex5", model.getStrExt5(), app);
        Preference.putString("google_id", model.getGoogleID(), app);
        Preference.putInt("deep_link", model.getDeepLink(), app);
        Preference.putString("lat", String.valueOf(model.getLatitude()), app);
        // The key ends with a space; fromCache reads the same "long " key, so both must change
        // together.
        Preference.putString("long ", String.valueOf(model.getLongitude()), app);
        Preference.putString("status", model.getStatus(), app);
        Preference.putString("currency", model.getStrCurrency(), app);
        Preference.putString("action_type", model.getAction(), app);
        Preference.putString("ua1", model.getAndroid_ID(), app);
        Preference.putString("ua2", model.getDeviceBuildNumber(), app);
        Preference.putString("ua3", model.getDeviceOsVersion(), app);
        Preference.putString("ua4", model.getDeviceName(), app);
        Preference.putInt("ua5", model.getWifiState(), app);
        Preference.putString("ua6", model.getDeviceIp(), app);
        Preference.putString("ua7", model.getNetworkCarrier(), app);
        Preference.putString("ua8", model.getAppVersion(), app);
    }

    private static OptimiseTrackerModel fromCache(Context app) {
        // Mirrors cache key for key; a key with no cached value reads back as null, or as 0 for
        // the int keys.
        OptimiseTrackerModel model = new OptimiseTrackerModel();
        model.setStrApplicationKey(Preference.getString("app_key", app));
        model.setIntMid(Preference.getString("mid", app));
        model.setStrAppID(Preference.getString("app_id", app));
        model.setIntPid(Preference.getString("pid", app));
        model.setStrExt1(Preference.getString("ex1", app));
        model.setStrExt2(Preference.getString("ex2", app));
        model.setStrExt3(Preference.getString("ex3", app));
        model.setStrExt4(Preference.getString("ex4", app));
        model.setStrExt5(Preference.getString("ex5", app));
        model.setGoogleID(Preference.getString("google_id", app));
        model.setDeepLink(Preference.getInt("deep_link", app));
        // Parses the "0.0" that cache writes back into the double 0.0.
        model.setLatitude(Double.parseDouble(Preference.getString("lat", app)));
        model.setLongitude(Double.parseDouble(Preference.getString("long ", app)));
        model.setStatus(Preference.getString("status", app));
        model.setStrCurrency(Preference.getString("currency", app));
        model.setAction(Preference.getString("action_type", app));
        model.setAndroid_ID(Preference.getString("ua1", app));
        model.setDeviceBuildNumber(Preference.getString("ua2", app));
        model.setDeviceOsVersion(Preference.getString("ua3", app));
        model.setDeviceName(Preference.getString("ua4", app));
        model.setWifiState(Preference.getInt("ua5", app));
        model.setDeviceIp(Preference.getString("ua6", app));
        model.setNetworkCarrier(Preference.getString("ua7", app));
        model.setAppVersion(Preference.getString("ua8", app));
        // The package name is not cached, so it comes from the given context.
        model.setAppPackageName(app.getPackageName());
        return model;
    }
}
