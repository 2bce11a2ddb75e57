// Stand-in for the analytics session: resume opens it and pause closes it, logged. Nothing is sent.
package com.analytics.sdk;

import android.content.Context;
import android.util.Log;

public class AnalyticsSession {

	public static void onResume(Context context) {
		Log.d("AnalyticsSession", "onResume: session opened");
	}

	public static void onPause(Context context) {
		Log.d("AnalyticsSession", "onPause: session closed");
	}
}
