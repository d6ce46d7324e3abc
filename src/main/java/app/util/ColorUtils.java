package app.util;

import android.graphics.Color;

/**
 * Colour helpers for the screen lights.
 */
public class ColorUtils {

	public static int rgb(int red, int green, int blue) {
		return Color.rgb(red, green, blue);
	}

	public static void colorToHSV(int color, float[] hsv) {
		Color.colorToHSV(color, hsv);
	}

	/** hue 0..360, saturation and value 0..1. */
	public static int hsvToColor(float hue, float saturation, float value) {
		return Color.HSVToColor(new float[] { hue, saturation, value });
	}

	/** A grey at progress percent of full white (100 gives white). */
	public static int whiteColor(float progress) {
		int v = Math.round(Math.max(0f, Math.min(100f, progress)) * 2.55f);
		return Color.rgb(v, v, v);
	}
}
