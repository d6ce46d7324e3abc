package app.analytics;

import android.util.Log;

/**
 * The app's analytics: events and sessions go to the log, nothing goes over the network.
 */
public class Tracker {
	public static final String TAG = "Tracker";
	public static final Tracker instance = new Tracker();

	/** Starts a session; events would be sent every dispatchPeriod seconds (0 = on demand). */
	public void start(int dispatchPeriod) {
		Log.i(TAG, "session started, dispatch period " + dispatchPeriod);
	}

	public void logEvent(String category, String action, String label) {
		Log.i(TAG, category + "/" + action + "/" + label);
	}
}
