package app.base;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.flashlight.R;

import app.analytics.Tracker;
import app.util.AppPrefs;
import common.ui.UiUtils;

/**
 * A prompt counted in sessions: its count is the session total that UiUtils.startSession keeps,
 * less a mark stored under prefix (setSessionCount moves the mark). It comes by itself once the
 * count reaches launchThreshold, then counts again from 0; once answered it no longer comes by
 * itself, but it can always be opened. This class shows the premium offer; RateDialog and
 * TellFriendsDialog show their own prompts.
 */
public class PremiumDialog {
	public final Activity context;
	public final AppPrefs prefs;
	public final Tracker tracker;
	/** Dialog theme, 0 for Base_Dialog_NoTitle. */
	public final int style;
	/** Logs the count against the threshold at each check. */
	public final boolean debug;
	public String prefix = "Prompt";
	public int launchThreshold = 30;
	public int layoutId;
	public int iconId;
	public String appName;
	public String message;

	public PremiumDialog(Activity context, AppPrefs prefs) {
		this(context, prefs, Tracker.instance, 0, false);
	}

	public PremiumDialog(Activity context, AppPrefs prefs, Tracker tracker, int style, boolean debug) {
		this.context = context;
		this.prefs = prefs;
		this.tracker = tracker;
		this.style = style;
		this.debug = debug;
	}

	public int getSessionCount() {
		return UiUtils.getSessionCount(prefs) - prefs.getInt(prefix + "_session_mark", 0);
	}

	public void setSessionCount(int count) {
		prefs.putInt(prefix + "_session_mark", UiUtils.getSessionCount(prefs) - count);
	}

	public boolean isAnswered() {
		return prefs.getInt(prefix + "_answered", 0) == 1;
	}

	public void setAnswered() {
		prefs.putInt(prefix + "_answered", 1);
	}

	/** The count has reached threshold (0 for launchThreshold) and the screen is not closing. */
	public boolean isDue(int threshold) {
		int due = (threshold > 0) ? threshold : launchThreshold;
		if (debug)
			Log.d(prefix, "sessions " + getSessionCount() + " of " + due);
		return getSessionCount() >= due && !context.isFinishing();
	}

	public void checkOnResume() {
		showIfDue(0, true, false);
	}

	/**
	 * Shows the prompt when it is due and not answered, or always with force. Returns whether it
	 * was shown.
	 */
	public boolean showIfDue(int threshold, boolean auto, boolean force) {
		if (!force && (isAnswered() || !isDue(threshold)))
			return false;
		setSessionCount(0);
		return show(auto);
	}

	public boolean show(boolean auto) {
		return showWithLayout(auto, layoutId);
	}

	/** Shows this prompt in the given layout; auto tells that it came by itself. */
	public boolean showWithLayout(boolean auto, int layoutId) {
		showPremiumDialog(layoutId, auto, null, null);
		return true;
	}

	/** The premium offer on its count: shown when due, then counted again from 0. */
	public boolean showIfAllowed(int layoutId, int threshold, boolean auto, Runnable onBuy, String price) {
		if (!isDue(threshold))
			return false;
		setSessionCount(0);
		showPremiumDialog(layoutId, auto, onBuy, price);
		return true;
	}

	/** The premium dialog (or the thank-you): price is the store's text, null for none. */
	public void showPremiumDialog(int layoutId, boolean auto, Runnable onBuy, String price) {
		tracker.logEvent(auto ? "Auto" : "Click", prefix, "Premium");
		build(layoutId, price, onBuy).show();
	}

	/**
	 * The dialog from a prompt layout: icon, app name, message and price where the layout has
	 * them (a null text hides its view). Its action button closes it and runs action; its close
	 * button closes it.
	 */
	public Dialog build(int layoutId, String price, final Runnable action) {
		final Dialog d = UiUtils.createDialog(context, layoutId,
				(style != 0) ? style : R.style.Base_Dialog_NoTitle, true, false);
		ImageView icon = (ImageView) d.findViewById(R.id.imgIcon);
		if (icon != null && iconId != 0)
			icon.setImageResource(iconId);
		setText(d, R.id.txtTitle, appName);
		setText(d, R.id.txtMessage, message);
		setText(d, R.id.txtPrice, price);

		View button = d.findViewById(R.id.butAction);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					if (action != null)
						action.run();
				}
			});
		}
		button = d.findViewById(R.id.butClose);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
				}
			});
		}
		return d;
	}

	static void setText(Dialog d, int id, String text) {
		TextView view = (TextView) d.findViewById(id);
		if (view == null)
			return;
		view.setText(text);
		view.setVisibility((text == null) ? View.GONE : View.VISIBLE);
	}
}
