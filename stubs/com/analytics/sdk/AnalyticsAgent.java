// Stand-in for the analytics service's set-up: it logs the key. Nothing is sent.
package com.analytics.sdk;

import android.util.Log;

public class AnalyticsAgent {

	public static void init(String appKey) {
		Log.d("AnalyticsAgent", "init " + appKey);
	}
}
