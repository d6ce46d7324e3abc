/*
 * Stand-in for the ad service's AdSize (Google Mobile Ads, not served by Maven Central).
 * This stand-in serves no ad; the sizes only describe the requested slot.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;

	public static final AdSize BANNER = new AdSize(320, 50);
	/** Full width; the height follows the screen (32, 50 or 90 dp). */
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
