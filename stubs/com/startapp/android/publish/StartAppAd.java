// Stand-in for StartApp's ads: a load needs a connected network; showing, the exit ad and the
// lifecycle calls are logged. No ad is fetched.
package com.startapp.android.publish;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class StartAppAd {

	private final Context context;

	public StartAppAd(Context context) {
		this.context = context;
	}

	public void showAd() {
		Log.d("StartAppAd", "showAd");
	}

	public void loadAd() {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		Log.d("StartAppAd", "loadAd" + (info != null && info.isConnected() ? ": loaded" : ": failed, no network"));
	}

	/** The exit ad, shown as the app closes. */
	public void onBackPressed() {
		Log.d("StartAppAd", "onBackPressed: exit ad");
	}

	public void onPause() {
		Log.d("StartAppAd", "onPause");
	}

	public void onResume() {
		Log.d("StartAppAd", "onResume");
	}
}
