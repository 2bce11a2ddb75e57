// Stand-in for AdMob's interstitial ad: it loads only over a connected network, and reports
// the load and the close later on the main looper, as the real service does. No ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

	/** AdMob's code for a failed load through the network. */
	private static final int ERROR_CODE_NETWORK_ERROR = 2;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		Log.d("InterstitialAd", "setAdUnitId " + adUnitId);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		final boolean connected = info != null && info.isConnected();
		Log.d("InterstitialAd", "loadAd");
		main.post(new Runnable() {
			public void run() {
				loaded = connected;
				Log.d("InterstitialAd", connected ? "loaded" : "failed to load: no network");
				if (connected)
					listener.a();
				else
					listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded)
			return;
		loaded = false;
		Log.d("InterstitialAd", "show");
		main.post(new Runnable() {
			public void run() {
				Log.d("InterstitialAd", "closed");
				listener.c();
			}
		});
	}
}
