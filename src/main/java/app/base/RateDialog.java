package app.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.analytics.Tracker;
import app.util.AppPrefs;
import app.util.AppUtils;

/**
 * Asks for a rating: the rate button opens this app's page in the store and counts as the
 * answer, so the prompt no longer comes by itself; the close button only closes.
 */
public class RateDialog extends PremiumDialog {

	public RateDialog(Activity context, AppPrefs prefs, Tracker tracker, int style, boolean debug) {
		super(context, prefs, tracker, style, debug);
	}

	@Override
	public boolean showWithLayout(boolean auto, int layoutId) {
		build(layoutId, null, new Runnable() {
			@Override
			public void run() {
				setAnswered();
				tracker.logEvent("Click", prefix, "RateNow");
				String page = "details?id=" + context.getPackageName();
				if (!AppUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + page))))
					AppUtils.startActivitySafely(context, new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/" + page)));
			}
		}).show();
		return true;
	}
}
