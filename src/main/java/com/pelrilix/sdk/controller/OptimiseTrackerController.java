/*
 * Builds a query string of tracking parameters from a model, queues it as a request to one of two
 * tracking endpoints on a shared HTTP client, and handles the reply. getData copies the model's
 * deep-link flag into mDeepLink, and parseReturnedResponse reads it when the reply comes back, so
 * getData must run on this instance before its response is parsed. Each reply is saved to
 * preferences under "response", and the cached tracking values are then cleared. When the flag is
 * 1, the URL in the reply's MobileTrackingResult field is opened with a view intent.
 */
package com.pelrilix.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.pelrilix.sdk.model.OptimiseTrackerModel;
import com.pelrilix.sdk.tracker.OptimiseAppTracker;
import com.pelrilix.sdk.tracker.Preference;
import com.pelrilix.utils.network.HttpClientConnection;
import com.pelrilix.utils.network.Response;
import com.pelrilix.utils.network.ServiceRequest;
import com.pelrilix.utils.utility.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OptimiseTrackerController extends OmgBaseController {
	private static final String LOG_TAG = "OmgAppTrackerController";
	/**
	 * Set only by the Context constructor and used for preference writes and for starting the view
	 * activity; the no-argument constructor leaves it null.
	 */
	private Context mContext;
	/**
	 * Written by every getData call and read when a response is parsed, so with several requests
	 * in flight the last getData call's value applies to every reply.
	 */
	private int mDeepLink;
	public OptimiseTrackerController(){	}
	public OptimiseTrackerController(Context context)
	{
		mContext = context;
	}

	private String getCurrentDateTime()
	{
		Calendar c = Calendar.getInstance();
		// Gives local time to the millisecond; the space and colons are escaped because the caller
		// passes the result through URLEncoder.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return dateformat.format(c.getTime());
	}

	// eventType 0 and 1 go to the track endpoint, 2 to the trackEvent endpoint
	public ServiceRequest getData(Object data, int eventType) {

		ServiceRequest serviceRequest = new ServiceRequest();
		 serviceRequest.setPriority((byte) 0x00);
		serviceRequest.setResponseController(this);

		// Throws ClassCastException if data is not an OptimiseTrackerModel, before anything is
		// queued.
		OptimiseTrackerModel model = (OptimiseTrackerModel) data;
		mDeepLink = model.getDeepLink();
		// The application key, APPID and STATUS are passed to encode without an emptiness check,
		// so a null value is sent as the text "null" rather than left empty.
		String url = "ApplicationKey=" + encode(model.getStrApplicationKey());
		// An empty or null optional value still emits its key with an empty value, so each request
		// of a given eventType carries the same set of keys.
		url += !StringUtils.isNullOrEmpty(model.getIntMid()) ? "&MID=" + encode(model.getIntMid()) : "&MID=";
		url += !StringUtils.isNullOrEmpty(model.getIntPid()) ? "&PID=" + encode(model.getIntPid()) : "&PID=";

		if(eventType == 2) {
			try {
				// Events send an empty REFERRER plus this timestamp, while types 0 and 1 send REF
				// from the model instead; UTF-8 is a charset every Java platform must support.
				url += "&REFERRER=&DATETIME=" + URLEncoder.encode(getCurrentDateTime(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			url += !StringUtils.isNullOrEmpty(model.getStrRef()) ? "&REF=" + encode(model.getStrRef()) : "&REF=";
		}
		url += "&APPID=" + encode(model.getStrAppID());
		url += "&STATUS=" + encode(model.getStatus());

		if(eventType == 2)
			url += "&ACTION=" + encode(model.getAction());
		url += !StringUtils.isNullOrEmpty(model.getStrIName()) ? "&INAME=" + encode(model.getStrIName()) : "&INAME=";
		url += !StringUtils.isNullOrEmpty(model.getStrIVol()) ? "&IVOL=" + encode(model.getStrIVol()) : "&IVOL=";
		url += !StringUtils.isNullOrEmpty(model.getStrIVal()) ? "&IVAL=" + encode(model.getStrIVal()) : "&IVAL=";
		if(eventType == 2)	//for event
			url += !StringUtils.isNullOrEmpty(model.getVAL()) ? "&VAL=" + encode(model.getVAL()) : "&VAL=";
		if(eventType == 0 || eventType == 1)
			url += !StringUtils.isNullOrEmpty(model.getStrIID()) ? "&IID=" + encode(model.getStrIID()) : "&IID=";
		url += !StringUtils.isNullOrEmpty(model.getStrSSKEY()) ? "&SSKEY=" + encode(model.getStrSSKEY()) : "&SSKEY=";

		url += !StringUtils.isNullOrEmpty(model.getStrVoucherCode()) ? "&VOUCHERCODE=" + encode(model.getStrVoucherCode())  : "&VOUCHERCODE=";
		url += !StringUtils.isNullOrEmpty(model.getStrExt1()) ? "&EX1=" + encode(model.getStrExt1())  : "&EX1=";
		url += !StringUtils.isNullOrEmpty(model.getStrExt2()) ? "&EX2=" + encode(model.getStrExt2()) : "&EX2=";
		url += !StringUtils.isNullOrEmpty(model.getStrExt3()) ? "&EX3=" + encode(model.getStrExt3())  : "&EX3=";
		url += !StringUtils.isNullOrEmpty(model.getStrExt4()) ? "&EX4=" + encode(model.getStrExt4())  : "&EX4=";
		url += !StringUtils.isNullOrEmpty(model.getStrExt5()) ? "&EX5=" + encode(model.getStrExt5())  : "&EX5=";
		if(eventType == 0 || eventType == 1) {
			url += !StringUtils.isNullOrEmpty(model.getStrCurrency()) ? "&CURRENCY=" + encode(model.getStrCurrency()) : "&CURRENCY=";
			url += !StringUtils.isNullOrEmpty(model.getStrTv()) ? "&TV=" + encode(model.getStrTv()) : "&TV=";
		}
		url += !StringUtils.isNullOrEmpty(model.getAndroid_ID()) ? "&ANDROIDID=" + encode(model.getAndroid_ID()) : "&ANDROIDID=";
		url += !StringUtils.isNullOrEmpty(model.getDeviceBuildNumber()) ? "&DEVICEBUILDNUMBER=" + encode(model.getDeviceBuildNumber()) : "&DEVICEBUILDNUMBER=";
		url += !StringUtils.isNullOrEmpty(model.getDeviceOsVersion()) ? "&DEVICEOSVERSION=" + encode(model.getDeviceOsVersion()) : "&DEVICEOSVERSION=";
		// The emptiness check runs on the untrimmed name, so a name of only spaces still emits
		// "DEVICENAME=" followed by nothing; for example "  My Phone " is sent as "My%20Phone".
		url += !StringUtils.isNullOrEmpty(model.getDeviceName()) ? "&DEVICENAME=" + encode(model.getDeviceName().trim()) : "&DEVICENAME=";
		url += !StringUtils.isNullOrEmpty(model.getDeviceIp()) ? "&DEVICEIP=" + encode(model.getDeviceIp()) : "&DEVICEIP=";
		url += "&IFA=";
		url += !StringUtils.isNullOrEmpty(model.getIFV()) ? "&IFV=" + encode(model.getIFV()) : "&IFV=";
		url += !StringUtils.isNullOrEmpty(model.getGoogleID()) ? "&GOOGLEID=" + encode(model.getGoogleID()) : "&GOOGLEID=";
		url += !StringUtils.isNullOrEmpty(model.getNetworkCarrier()) ? "&CARRIER=" + encode(model.getNetworkCarrier()) : "&CARRIER=";
		// The Wi-Fi state is appended as its string form without going through encode.
		url += !StringUtils.isNullOrEmpty(String.valueOf(model.getWifiState())) ? "&WIFI=" + model.getWifiState() : "&WIFI=";
		url += !StringUtils.isNullOrEmpty(model.getAppVersion()) ? "&APPVERSION=" + encode(model.getAppVersion()) : "&APPVERSION=";
		url += !StringUtils.isNullOrEmpty(model.getAppPackageName()) ? "&APPPACKAGE=" + encode(model.getAppPackageName()) : "&APPPACKAGE=";
		 // Only eventType 0 reports the deep-link flag, although the flag stored on this instance
		 // is later read for every response.
		 if(eventType == 0)
		 	url += "&DEEPLINK=" + mDeepLink;
		// Longitude and latitude are appended as their string forms without encoding.
		url += "&LNG=" + model.getLongitude();
		url += "&LAT=" + model.getLatitude();


		switch (eventType) {
		case 0:
		case 1:
			serviceRequest.setUrl("https://track.tracking-service.example/mobileapptracking/TrackingService.svc/track?" + url);
			break;
		case 2:
			serviceRequest.setUrl("https://track.tracking-service.example/mobileapptracking/TrackingService.svc/trackEvent?" + url);
		default:
			break;
		}
		// Logs only the query string, not the endpoint host and path.
		Log.i(LOG_TAG,"url generated " + url);
		serviceRequest.setHttpMethod((byte) 0x00);
		// The request is queued on the shared client with this controller registered as its
		// response controller above; the same object is returned so the caller can keep a handle
		// to it.
		HttpClientConnection.getInstance().addRequest(serviceRequest);
		return serviceRequest;
	}

	// Query values are percent-encoded, a space as "%20", so "&" or "=" in a value stays inside it.
	// A null value is sent as "null".
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void parseResponse(Response res) {
		parseReturnedResponse(res);
	}

	@Override
	public Activity getActivity() {
		return null;
	}

	private void parseReturnedResponse(Response res) {
		// The body bytes are decoded with the platform default charset.
		String resp = new String(res.getResponseData());
		// The raw reply is saved before any parsing, so it is kept even when the JSON step below
		// fails.
		Preference.putString("response", resp, mContext);
		// Clearing runs for every reply, whatever the deep-link flag, so the next tracking call
		// does not reuse values cached for this one.
		clearValuesFromCache();
		try {
			if (mDeepLink == 1) {
				// A body that is not JSON, or that has no MobileTrackingResult field, raises
				// JSONException; it is printed and no activity is started.
				JSONObject jObj = new JSONObject(resp);
				String url = jObj.getString("MobileTrackingResult");
				if(!StringUtils.isNullOrEmpty(url)) {
					Intent i = new Intent();
					// Required because mContext may be a non-Activity context, and Android only
					// lets such a context start an activity in a new task.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					mContext.startActivity(i);
				}
				Log.i(LOG_TAG, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites each cached tracking key with null, or 0 for the integer keys, and then
	 * unregisters the tracker's receiver from this context.
	 */
	private void clearValuesFromCache() {
		Preference.putString("app_key", null, mContext);
		Preference.putString("mid", null, mContext);
		Preference.putString("app_id", null, mContext);
		Preference.putString("pid", null, mContext);
		Preference.putString("ex1", null, mContext);
		Preference.putString("ex2", null, mContext);
		Preference.putString("ex3", null, mContext);
		Preference.putString("ex4", null, mContext);
		Preference.putString("ex5", null, mContext);
		Preference.putString("google_id", null, mContext);
		Preference.putInt("deep_link", 0, mContext);
		Preference.putString("lat", null, mContext);
		Preference.putString("long ", null, mContext);
		Preference.putString("status", null, mContext);
		Preference.putString("currency", null, mContext);
		Preference.putString("val", null, mContext);
		Preference.putString("action_type", null, mContext);
		Preference.putString("ua1", null, mContext);
		Preference.putString("ua2", null, mContext);
		Preference.putString("ua3", null, mContext);
		Preference.putString("ua4", null, mContext);
		Preference.putInt("ua5", 0, mContext);
		Preference.putString("ua6", null, mContext);
		Preference.putString("ua7", null, mContext);
		Preference.putString("ua8", null, mContext);
		OptimiseAppTracker.getInstance().unregisterReceiver(mContext);
	}
}
