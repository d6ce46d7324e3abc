package app.base;

import android.app.Activity;
import android.content.Intent;

import app.analytics.Tracker;
import app.util.AppPrefs;
import app.util.AppUtils;

/**
 * Asks to tell friends: the share button opens a chooser for a text share of the message with
 * this app's store link and counts as the answer; the close button only closes.
 */
public class TellFriendsDialog extends PremiumDialog {

	public TellFriendsDialog(Activity context, AppPrefs prefs, Tracker tracker, boolean debug) {
		super(context, prefs, tracker, 0, debug);
	}

	@Override
	public boolean showWithLayout(boolean auto, int layoutId) {
		build(layoutId, null, new Runnable() {
			@Override
			public void run() {
				setAnswered();
				tracker.logEvent("Click", prefix, "Share");
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, appName);
				send.putExtra(Intent.EXTRA_TEXT, message
						+ " https://play.google.com/store/apps/details?id=" + context.getPackageName());
				AppUtils.startActivitySafely(context, Intent.createChooser(send, "Tell friends"));
			}
		}).show();
		return true;
	}
}
