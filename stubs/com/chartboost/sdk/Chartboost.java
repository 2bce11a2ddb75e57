// Stand-in for the Chartboost SDK: it caches an ad only over a connected network, puts a cached
// one on screen when asked, and closes it on back, telling the delegate. No ad is fetched.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static final String TAG = "Chartboost";
	private static Activity activity;
	private static ChartboostDelegate delegate;
	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> moreApps = new HashSet<String>();
	// What is on screen: an interstitial or more-apps at a location, or nothing (null).
	private static String shownLocation;
	private static boolean shownMoreApps;

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		Chartboost.activity = activity;
		Log.d(TAG, "startWithAppId " + appId);
	}

	public static void setLoggingLevel(CBLogging.Level level) {
		Log.d(TAG, "setLoggingLevel " + level);
	}

	public static void setDelegate(ChartboostDelegate delegate) {
		Chartboost.delegate = delegate;
	}

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate");
	}

	public static void onStart(Activity activity) {
		Log.d(TAG, "onStart");
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.d(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.d(TAG, "onStop");
	}

	public static void onDestroy(Activity activity) {
		Log.d(TAG, "onDestroy");
	}

	private static boolean connected() {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void cacheInterstitial(String location) {
		if (connected()) {
			interstitials.add(location);
			Log.d(TAG, "cacheInterstitial " + location + ": cached");
			delegate.didCacheInterstitial(location);
		} else {
			Log.d(TAG, "cacheInterstitial " + location + ": failed, no network");
			delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.INTERNET_UNAVAILABLE);
		}
	}

	/**
	 * Unlike cacheInterstitial, this never calls the delegate, whereas the Chartboost SDK reports
	 * more-apps caching to its delegate too.
	 */
	public static void cacheMoreApps(String location) {
		boolean cached = connected();
		if (cached)
			moreApps.add(location);
		Log.d(TAG, "cacheMoreApps " + location + (cached ? ": cached" : ": failed, no network"));
	}

	public static boolean hasInterstitial(String location) {
		return interstitials.contains(location);
	}

	public static boolean hasMoreApps(String location) {
		return moreApps.contains(location);
	}

	/**
	 * With nothing cached, this does nothing, whereas the Chartboost SDK loads the ad and then
	 * shows it.
	 */
	public static void showInterstitial(String location) {
		if (interstitials.remove(location))
			show(location, false);
	}

	public static void showMoreApps(String location) {
		if (moreApps.remove(location))
			show(location, true);
	}

	private static void show(String location, boolean isMoreApps) {
		shownLocation = location;
		shownMoreApps = isMoreApps;
		Log.d(TAG, (isMoreApps ? "showMoreApps " : "showInterstitial ") + location + ": on screen");
	}

	/** Closes the ad on screen and tells the delegate; false when none is shown. */
	public static boolean onBackPressed() {
		if (shownLocation == null)
			return false;
		String location = shownLocation;
		shownLocation = null;
		Log.d(TAG, "onBackPressed: closed " + location);
		if (shownMoreApps)
			delegate.didDismissMoreApps(location);
		else
			delegate.didDismissInterstitial(location);
		return true;
	}
}
