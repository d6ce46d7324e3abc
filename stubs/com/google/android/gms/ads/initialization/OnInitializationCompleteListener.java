/*
 * Stand-in for the ad service's initialization callback (Google Mobile Ads, not served by Maven
 * Central). This stand-in serves no ad.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
