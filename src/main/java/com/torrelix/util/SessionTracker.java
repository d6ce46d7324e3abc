package com.torrelix.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/** Times how long a screen is visible: start when it shows, stop when it hides. Sessions go to the log. */
public class SessionTracker {
	public static final String TAG = "SessionTracker";
	
	public final String name;
	/** Start of the running session (elapsed realtime), -1 while none runs. */
	public long startTime = -1;
	
	public SessionTracker(Context context) {
		name = context.getClass().getSimpleName();
	}
	
	public void start() {
		startTime = SystemClock.elapsedRealtime();
		Log.i(TAG, name + " session started");
	}
	
	/** Ends the running session, if any, and logs its length. */
	public void stop() {
		if (startTime < 0) return;
		Log.i(TAG, name + " session ended after " + (SystemClock.elapsedRealtime() - startTime) + " ms");
		startTime = -1;
	}
}
