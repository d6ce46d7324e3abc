/*
 * Stand-in for the ad service's InterstitialAd (Google Mobile Ads, not served by Maven Central).
 * It serves no ad: every loadAd ends in the listener's onAdFailedToLoad(ERROR_CODE_NO_FILL),
 * posted to the main thread, so isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private AdListener adListener;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	/** The unit id is not kept: no ad is served for it. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				loading = false;
				if (adListener != null)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoading() {
		return loading;
	}

	/** Never true: this stand-in has no ad. */
	public boolean isLoaded() {
		return false;
	}

	/** Shows nothing, as nothing was loaded. */
	public void show() {
	}
}
