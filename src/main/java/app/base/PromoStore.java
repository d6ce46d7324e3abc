package app.base;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppPrefs;
import common.ui.UiUtils;

/**
 * Dated flags in prefs, such as a redeemed promotion. A flag named n is kept as n (its value),
 * n_type (1), n_terminated (0) and n_due_day / n_due_month / n_due_year; it counts as set only
 * while its due date has not passed.
 */
public class PromoStore {
	public final Context context;
	public final AppPrefs prefs;

	public PromoStore(Context context, AppPrefs prefs) {
		this.context = context;
		this.prefs = prefs;
	}

	/** A flag of this name was stored once, whether or not it is still valid. */
	public boolean hasCode(String name) {
		return prefs.contains(name + "_type");
	}

	public boolean isFlagSet(String name) {
		if (!prefs.getBoolean(name, false))
			return false;
		if (prefs.getInt(name + "_terminated", 1) != 0 || prefs.getInt(name + "_type") != 1)
			return false;
		int year = prefs.getInt(name + "_due_year");
		return year != 0 && UiUtils.isValidDate(prefs.getInt(name + "_due_day"), prefs.getInt(name + "_due_month"), year);
	}

	public void setFlag(String name, boolean value, int day, int month, int year) {
		redeem(name, value, day, month, year);
	}

	/** Stores the flag with its due date; false when it could not be written. */
	public boolean redeem(String name, boolean value, int day, int month, int year) {
		SharedPreferences.Editor editor = prefs.editor;
		if (editor == null)
			return false;
		editor.putBoolean(name, value);
		editor.putInt(name + "_type", 1);
		editor.putInt(name + "_terminated", 0);
		editor.putInt(name + "_due_day", day);
		editor.putInt(name + "_due_month", month);
		editor.putInt(name + "_due_year", year);
		return editor.commit();
	}
}
