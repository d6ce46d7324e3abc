/*
 * Stand-in for the ad service's InitializationStatus (Google Mobile Ads, not served by Maven
 * Central). This stand-in serves no ad and has no ad adapters.
 */
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
	public Map<String, Object> getAdapterStatusMap() {
		return Collections.emptyMap();
	}
}
