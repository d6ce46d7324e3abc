package app.data;

import app.util.AppPrefs;

/**
 * State shared by the app's listeners: the prefs of the main screen (set by BaseActivity) and the
 * analytics tracker.
 */
public class Globals {
	public static AppPrefs prefs;
	public static app.analytics.Tracker Tracker = app.analytics.Tracker.instance;
}
