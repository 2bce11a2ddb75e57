// Stand-in for the StartApp SDK's set-up: it logs the ids it is given.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		Log.d("StartAppSDK", "init " + developerId + " " + appId);
	}
}
