/*
 * Stand-in for the ad service's AdRequest (Google Mobile Ads, not served by Maven Central).
 * This stand-in serves no ad; a request carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	/** The code every load of this stand-in fails with: no ad to serve. */
	public static final int ERROR_CODE_NO_FILL = 3;

	AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
