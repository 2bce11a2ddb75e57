// Stand-in for AdMob's ad listener: a() is told the ad loaded, c() that it closed.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void a() {
	}

	public void c() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
