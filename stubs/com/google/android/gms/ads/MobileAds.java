/*
 * Stand-in for the ad service's MobileAds entry point (Google Mobile Ads, not served by Maven
 * Central). It serves no ad and contacts nothing: initialize only reports completion on the
 * main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
	private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

	private MobileAds() {
	}

	public static RequestConfiguration getRequestConfiguration() {
		return configuration;
	}

	public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
		configuration = requestConfiguration;
	}

	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onInitializationComplete(new InitializationStatus());
			}
		});
	}
}
