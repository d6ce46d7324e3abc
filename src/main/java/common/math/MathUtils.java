package common.math;

import android.graphics.Color;
import android.view.View;

/**
 * Small number, colour and string helpers.
 */
public class MathUtils {

	/** (a - b) * t + d: with d = b, t = 0 gives b and t = 1 gives a. */
	public static float blend(float a, float b, float t, float d) {
		return (a - b) * t + d;
	}

	/**
	 * Paints view in the HSV colour (hue, saturation, level * value): level 0..1 dims the
	 * segment's own value 0..1.
	 */
	public static void paintSegment(float level, float value, float hue, float saturation, View view) {
		float v = Math.max(0f, Math.min(1f, level * value));
		view.setBackgroundColor(Color.HSVToColor(new float[] { hue, saturation, v }));
	}

	/** |sin(angle + phase)|: a 0..1 pulse shifted by phase radians. */
	public static double phaseShifted(double angle, double phase) {
		return Math.abs(Math.sin(angle + phase));
	}

	public static StringBuilder newBuilder(String s) {
		return new StringBuilder(s);
	}

	/** builder's text followed by the character of s at index. */
	public static String appendCharAt(String s, int index, StringBuilder builder) {
		return builder.append(s.charAt(index)).toString();
	}
}
