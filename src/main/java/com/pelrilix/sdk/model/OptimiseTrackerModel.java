/*
 * Holds the values of one tracking request as plain strings and numbers. OptimiseAppTracker fills
 * a fresh one in buildModel, copies it into Preference with cache, and rebuilds it with fromCache
 * when it sends again. Only fields with setters can be filled; the rest stay null for the object's
 * whole life.
 */
package com.pelrilix.sdk.model;

/**
 * The values of one tracking request, read by OptimiseTrackerController when it builds the URL.
 * Fields the tracker never fills stay empty in the URL.
 */
public class OptimiseTrackerModel {

    /**
     * buildModel sets this to "" unconditionally, and the cache round-trips it under "app_key".
     */
    private String strApplicationKey;
    private String intMid;
    /**
     * Holds the pid as text, made by String.valueOf from the int the tracker receives, so 42
     * becomes "42"; the connectivity receiver reads a null cached value as nothing pending.
     */
    private String intPid;
    /**
     * strRef, strIName, strIVol, strIVal, VAL, strIID, strSSKEY, strVoucherCode, strTv and IFV
     * have getters only, so each stays null.
     */
    private String strRef;
    /**
     * buildModel fills this with the app label that the package manager loads, not with the
     * package name.
     */
    private String strAppID;
    /**
     * Starts as "" rather than null; trackInstall replaces it with the caller's status, while an
     * event keeps "".
     */
    private String status = "";
    /**
     * Starts as "" so that installs, which never set it, keep an empty action; the connectivity
     * receiver sends again with event type 0 when this is null or empty, and with 2 otherwise.
     */
    private String action = "";
    private String strIName;
    private String strIVol;
    private String strIVal;
    private String VAL;
    private String strIID;
    private String strSSKEY;
    private String strVoucherCode;
    private String strExt1;
    private String strExt2;
    private String strExt3;
    private String strExt4;
    /**
     * Installs set this to "" and events to the caller's ex5.
     */
    private String strExt5;
    /**
     * Only trackEvent sets it, so an install caches null here and sends null again.
     */
    private String strCurrency;
    private String strTv;
    /**
     * Taken from Settings.Secure.ANDROID_ID and cached under "ua1".
     */
    private String android_ID;
    private String deviceBuildNumber;
    /**
     * The OS release string with "Android " in front of it.
     */
    private String deviceOsVersion;
    private String deviceName;
    /**
     * The first non-loopback IPv4 address found, or "" when there is none.
     */
    private String deviceIp;
    private String IFV;
    /**
     * Set to the caller's value for installs and to "" for events.
     */
    private String googleID;
    private String networkCarrier;
    private String appVersion;
    /**
     * Not cached; fromCache takes it from the context's package name instead.
     */
    private String appPackageName;
    /**
     * 1 when the install's deepLink argument equals "YES" ignoring case, else 0; events leave the
     * default 0.
     */
    private int deepLink;
    /**
     * 1 only when the active network is connected over Wi-Fi, else 0.
     */
    private int wifiState;
    /**
     * buildModel sets neither coordinate, so both stay 0.0 and are cached as the string "0.0".
     */
    private double latitude;
    private double longitude;

    public String getStrApplicationKey() {
        return strApplicationKey;
    }

    public void setStrApplicationKey(String strApplicationKey) {
        this.strApplicationKey = strApplicationKey;
    }

    public String getIntMid() {
        return intMid;
    }

    public void setIntMid(String intMid) {
        this.intMid = intMid;
    }

    public String getIntPid() {
        return intPid;
    }

    public void setIntPid(String intPid) {
        this.intPid = intPid;
    }

    public String getStrRef() {
        return strRef;
    }

    public String getStrAppID() {
        return strAppID;
    }

    public void setStrAppID(String strAppID) {
        this.strAppID = strAppID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStrIName() {
        return strIName;
    }

    public String getStrIVol() {
        return strIVol;
    }

    public String getStrIVal() {
        return strIVal;
    }

    public String getVAL() {
        return VAL;
    }

    public String getStrIID() {
        return strIID;
    }

    public String getStrSSKEY() {
        return strSSKEY;
    }

    public String getStrVoucherCode() {
        return strVoucherCode;
    }

    public String getStrExt1() {
        return strExt1;
    }

    public void setStrExt1(String strExt1) {
        this.strExt1 = strExt1;
    }

    public String getStrExt2() {
        return strExt2;
    }

    public void setStrExt2(String strExt2) {
        this.strExt2 = strExt2;
    }

    public String getStrExt3() {
        return strExt3;
    }

    public void setStrExt3(String strExt3) {
        this.strExt3 = strExt3;
    }

    public String getStrExt4() {
        return strExt4;
    }

    public void setStrExt4(String strExt4) {
        this.strExt4 = strExt4;
    }

    public String getStrExt5() {
        return strExt5;
    }

    public void setStrExt5(String strExt5) {
        this.strExt5 = strExt5;
    }

    public String getStrCurrency() {
        return strCurrency;
    }

    public void setStrCurrency(String strCurrency) {
        this.strCurrency = strCurrency;
    }

    public String getStrTv() {
        return strTv;
    }

    public String getAndroid_ID() {
        return android_ID;
    }

    public void setAndroid_ID(String android_ID) {
        this.android_ID = android_ID;
    }

    public String getDeviceBuildNumber() {
        return deviceBuildNumber;
    }

    public void setDeviceBuildNumber(String deviceBuildNumber) {
        this.deviceBuildNumber = deviceBuildNumber;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getIFV() {
        return IFV;
    }

    public String getGoogleID() {
        return googleID;
    }

    public void setGoogleID(String googleID) {
        this.googleID = googleID;
    }

    public String getNetworkCarrier() {
        return networkCarrier;
    }

    public void setNetworkCarrier(String networkCarrier) {
        this.networkCarrier = networkCarrier;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public int getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(int deepLink) {
        this.deepLink = deepLink;
    }

    public int getWifiState() {
        return wifiState;
    }

    public void setWifiState(int wifiState) {
        this.wifiState = wifiState;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
