package app.util;

/**
 * Colour lookup tables for the night-vision filters from code 4 up (res/values/arrays_nightvision.xml):
 * 4 Infrared, 5 Negative, 6 Arctic, 7 Amber, 8 Poster. Each code's tables are made once and kept.
 * An instance is also a plain lock holding one int (OrientationSensor).
 */
public class LutCache {
	public static final int FIRST_CODE = 4;
	public static final int LAST_CODE = 8;

	private static final Object[][] tables = new Object[LAST_CODE + 1][];

	public int value;

	/** {red, green, blue} int[256] tables (entries 0..255) for code, or null for a code without tables. */
	public static synchronized Object[] getTables(int code) {
		if (code < FIRST_CODE || code > LAST_CODE)
			return null;
		if (tables[code] == null) {
			int[] red = new int[256], green = new int[256], blue = new int[256];
			for (int x = 0; x < 256; x++) {
				switch (code) {
					case 4:    // Infrared: bright red glow, little green and blue
						red[x] = (int) Math.round(255 * Math.sqrt(x / 255.0));
						green[x] = x * 3 / 10;
						blue[x] = x / 10;
						break;
					case 5:    // Negative
						red[x] = green[x] = blue[x] = 255 - x;
						break;
					case 6:    // Arctic: cool blue
						red[x] = x * 7 / 10;
						green[x] = x * 9 / 10;
						blue[x] = Math.min(255, 30 + x * 12 / 10);
						break;
					case 7:    // Amber
						red[x] = x;
						green[x] = x * 3 / 4;
						blue[x] = x / 5;
						break;
					default:   // 8 Poster: four steps per channel
						red[x] = green[x] = blue[x] = (x / 64) * 85;
						break;
				}
			}
			tables[code] = new Object[] { red, green, blue };
		}
		return tables[code];
	}
}
