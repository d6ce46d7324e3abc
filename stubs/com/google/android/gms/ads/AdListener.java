/*
 * Stand-in for the ad service's AdListener (Google Mobile Ads, not served by Maven Central).
 * This stand-in serves no ad: every load ends in onAdFailedToLoad.
 */
package com.google.android.gms.ads;

/** Callbacks of a banner or interstitial; every method does nothing until overridden. */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
