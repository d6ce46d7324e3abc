/*
 * Stand-in for the ad service's RequestConfiguration (Google Mobile Ads, not served by Maven
 * Central). This stand-in serves no ad; the configuration is only kept.
 */
package com.google.android.gms.ads;

public final class RequestConfiguration {
	public final int tagForChildDirectedTreatment;
	public final int tagForUnderAgeOfConsent;
	public final String maxAdContentRating;

	RequestConfiguration(int child, int underAge, String rating) {
		tagForChildDirectedTreatment = child;
		tagForUnderAgeOfConsent = underAge;
		maxAdContentRating = rating;
	}

	public Builder toBuilder() {
		return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
				.setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent).setMaxAdContentRating(maxAdContentRating);
	}

	public static final class Builder {
		private int child = -1;
		private int underAge = -1;
		private String rating = "";

		public Builder setTagForChildDirectedTreatment(int value) {
			child = value;
			return this;
		}

		public Builder setTagForUnderAgeOfConsent(int value) {
			underAge = value;
			return this;
		}

		public Builder setMaxAdContentRating(String value) {
			rating = value;
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(child, underAge, rating);
		}
	}
}
