package common.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrelix.flashlight.R;

import app.analytics.Tracker;
import app.util.AppPrefs;

/**
 * Small helpers shared by the app's screens: toasts, dialogs, views, window brightness, dates,
 * storage state, session counting and the fan-light team colours.
 */
public class UiUtils {
	/** Prefs key of the session total kept by startSession. */
	public static final String KEY_SESSIONS = "general_sessions";

	/**
	 * A toast, long or short. With both offsets 0 it shows at the default place; otherwise it is
	 * centred and moved by the offsets, given as fractions of the screen width and height.
	 */
	public static void showToast(Context context, String text, boolean longDuration, float xOffset, float yOffset) {
		Toast toast = Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		if (xOffset != 0 || yOffset != 0) {
			DisplayMetrics metrics = getDisplayMetrics(context);
			toast.setGravity(Gravity.CENTER, (int) (xOffset * metrics.widthPixels), (int) (yOffset * metrics.heightPixels));
		}
		toast.show();
	}

	/** Window brightness 0..1, or -1 (BRIGHTNESS_OVERRIDE_NONE) for the system setting. */
	public static void setScreenBrightness(Activity activity, float brightness) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = brightness;
		activity.getWindow().setAttributes(params);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** A dialog showing layoutId in the given style; not yet shown. */
	public static Dialog createDialog(Context context, int layoutId, int style, boolean cancelable, boolean cancelOnTouchOutside) {
		Dialog d = new Dialog(context, style);
		d.setContentView(layoutId);
		d.setCancelable(cancelable);
		d.setCanceledOnTouchOutside(cancelOnTouchOutside);
		return d;
	}

	public static void setDialogTitle(Dialog dialog, int textViewId, String title) {
		((TextView) dialog.findViewById(textViewId)).setText(title);
	}

	public static void hideView(Activity activity, int id) {
		activity.findViewById(id).setVisibility(View.GONE);
	}

	public static void showView(Activity activity, int id) {
		activity.findViewById(id).setVisibility(View.VISIBLE);
	}

	public static boolean isShown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Hidden as hideView leaves it (GONE). */
	public static boolean isHidden(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.GONE;
	}

	public static void setTextView(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void setTextColor(Activity activity, int id, int color) {
		((TextView) activity.findViewById(id)).setTextColor(color);
	}

	/** The image of an image button. */
	public static void setButtonDrawable(Activity activity, int id, int drawableId) {
		((ImageView) activity.findViewById(id)).setImageResource(drawableId);
	}

	/** Enables/disables a button, sets its visibility and its image. */
	public static void setupButton(ImageButton button, boolean enabled, int visibility, int drawableId) {
		button.setEnabled(enabled);
		button.setVisibility(visibility);
		button.setImageResource(drawableId);
	}

	/** Puts into loc the window position of view id less that of view relativeToId. */
	public static void getRelativeLocation(Activity activity, int id, int relativeToId, int[] loc) {
		int[] origin = new int[2];
		activity.findViewById(relativeToId).getLocationInWindow(origin);
		activity.findViewById(id).getLocationInWindow(loc);
		loc[0] -= origin[0];
		loc[1] -= origin[1];
	}

	/** Makes the context's resources use the language given (e.g. "en"). */
	@SuppressWarnings("deprecation")
	public static void setLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** Start of the given day (month 1..12) in local time. */
	public static long toMillis(int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	/** Now is before the start of the given day. */
	public static boolean isBefore(int day, int month, int year) {
		return currentTimeMillis() < toMillis(day, month, year);
	}

	/** A due date is valid until the end of its day. */
	public static boolean isValidDate(int day, int month, int year) {
		return currentTimeMillis() < toMillis(day + 1, month, year);
	}

	/**
	 * Counts one more session in prefs (read back by getSessionCount) and starts the tracker's
	 * session, dispatching every dispatchPeriod seconds (0 = on demand).
	 */
	public static void startSession(AppPrefs prefs, Tracker tracker, int dispatchPeriod) {
		prefs.putInt(KEY_SESSIONS, getSessionCount(prefs) + 1);
		tracker.start(dispatchPeriod);
	}

	public static int getSessionCount(AppPrefs prefs) {
		return prefs.getInt(KEY_SESSIONS, 0);
	}

	/** Now as text: 1 = for a file name (20170722_134501), 3 = EXIF (2017:07:22 13:45:01). */
	public static String formatTimestamp(int style) {
		String pattern = (style == 1) ? "yyyyMMdd_HHmmss" : "yyyy:MM:dd HH:mm:ss";
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(currentTimeMillis()));
	}

	/**
	 * External storage state: 0 mounted (usable), 1 unknown, 2 read only, 3 checking, 4 shared,
	 * 5 unmounted, 6 bad removal (gone), 7 removed, 8 no file system, 9 unmountable, 10 ejecting.
	 */
	public static int getStorageStatus() {
		String[] states = { Environment.MEDIA_MOUNTED, Environment.MEDIA_UNKNOWN, Environment.MEDIA_MOUNTED_READ_ONLY,
				Environment.MEDIA_CHECKING, Environment.MEDIA_SHARED, Environment.MEDIA_UNMOUNTED,
				Environment.MEDIA_BAD_REMOVAL, Environment.MEDIA_REMOVED, Environment.MEDIA_NOFS,
				Environment.MEDIA_UNMOUNTABLE, Environment.MEDIA_EJECTING };
		String state = Environment.getExternalStorageState();
		for (int i = 0; i < states.length; i++) {
			if (states[i].equals(state))
				return i;
		}
		return 1;
	}

	/** Free bytes on external storage, -1 when it cannot be read. */
	@SuppressWarnings("deprecation")
	public static long getStorageAvailability() {
		int status = getStorageStatus();
		if (status != 0 && status != 2)
			return -1;
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			return stat.getAvailableBytes();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/**
	 * The colours of a team from the string-array team_colors ("Team Name|#RRGGBB|..." with one
	 * to four colours): always four entries, 0 for a colour the team does not have.
	 */
	public static int[] parseTeamColors(Context context, String team) {
		int[] colors = new int[4];
		for (String item : context.getResources().getStringArray(R.array.team_colors)) {
			String[] parts = item.split("\\|");
			if (!parts[0].equals(team))
				continue;
			for (int i = 1; i < parts.length && i <= colors.length; i++)
				colors[i - 1] = Color.parseColor(parts[i].trim());
			break;
		}
		return colors;
	}
}
