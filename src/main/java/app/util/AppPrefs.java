/*
 * Keeps app settings in a private preferences file named after the package plus ".app_prefs",
 * while every getter and the contains check fall back to the default shared preferences when a key
 * is missing there. Each write goes through one shared editor and is committed at once, so a value
 * is on disk before the call returns. The constructor records the first install time and, when
 * asked, counts launches and detects the first run overall and the first run of a new version
 * code. `bindListSummary` is a separate static helper for preference screens.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import common.ui.UiUtils;

@SuppressWarnings("unused")
@SuppressLint("CommitPrefEdits")
public class AppPrefs
{
	public final SharedPreferences prefs;
	public final SharedPreferences.Editor editor;
	public final Context context;

	public boolean firstRun = false;
	public boolean firstRunOfVersion = false;


	/**
	 * The context must be an Activity, because its window is read through a cast. `firstRun` and
	 * `firstRunOfVersion` are only set when register_startup is true, so callers should pass true
	 * once per launch.
	 */
	public AppPrefs(Context context, boolean register_startup)
	{
		this.prefs = context.getSharedPreferences(context.getPackageName() + ".app_prefs", Context.MODE_PRIVATE);
		this.editor = this.prefs.edit();
		this.context = context;

		float preserve_brightness = ((Activity) context).getWindow().getAttributes().screenBrightness;

		if(register_startup)
		{
			// Worked example: with no stored key, getInt gives 0, the count becomes 1, firstRun is
			// set and 1 is stored. On the next launch the read gives 1, the count becomes 2 and
			// firstRun stays false.
			int startups = getInt("general_startups");
			startups++;
			if(startups == 1)
			{
				firstRun = true;
				if(editor != null)
				{
					editor.putInt("general_startups", startups);
					editor.commit();
				}
			}

			// deal with app update
			int last_version = getInt("general_last_version");
			// A missing key reads as 0, so the first launch also counts as an update. If
			// getVersionCode fails it returns -1, and 0 < -1 is false, so no reset happens.
			if(last_version < AppUtils.getVersionCode(context))
			{
				int version_code = AppUtils.getVersionCode(context);
				if(editor != null)
				{
					editor.putInt("general_last_version", version_code);
					editor.commit();
				}
				if(editor != null)
				{
					editor.putInt("general_version_startups", 0);
					editor.commit();
				}
			}
			// This read must come after the reset above: the reset makes it 0, so the first launch
			// of a new version sets firstRunOfVersion.
			int version_startups = getInt("general_version_startups");
			version_startups++;
			if(version_startups == 1)
			{
				firstRunOfVersion = true;
				if(editor != null)
				{
					editor.putInt("general_version_startups", version_startups);
					editor.commit();
				}
			}
		}

		// installation date...
		putLongIfAbsent("general_first_install_time", UiUtils.currentTimeMillis());
	}

	/**
	 * Shows the selected entry's label as the summary now and again after each change. Preference
	 * screens without this key are left alone.
	 */
	public static void bindListSummary(PreferenceActivity activity, final String key)
	{
		ListPreference list_preference = (ListPreference) activity.findPreference(key);
		if(list_preference == null) return;

		list_preference.setSummary(list_preference.getEntry());
		list_preference.setOnPreferenceChangeListener
		(
			new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue)
				{
					String new_value = (String) newValue;
					if(pref.getKey().equals(key))
					{
						ListPreference list_preference = (ListPreference) pref;
						// Finds the position of the new value in the values list, then shows the
						// entry label at that same position. Returning true below lets the
						// preference save the new value.
						list_preference.setSummary(list_preference.getEntries()[list_preference.findIndexOfValue(new_value)]);
					}
					return true;
				}
			}
		);
	}

	/**
	 * Every getter uses the same order. First comes the private file, then the default
	 * preferences, then the caller's default.
	 */
	public boolean getBoolean(String key, boolean default_value)
	{
		if(prefs != null && prefs.contains(key))
			return prefs.getBoolean(key, default_value);

		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(default_prefs == null) return default_value;

		if(default_prefs.contains(key))
			return default_prefs.getBoolean(key, default_value);
		else
			return default_value;
	}

	/**
	 * A missing key reads as 0. The constructor's startup and version counters depend on this.
	 */
	public int getInt(String key)
	{
		return getInt(key, 0);
	}

	public int getInt(String key, int default_value)
	{
		if(prefs != null && prefs.contains(key))
			return prefs.getInt(key, default_value);

		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(default_prefs == null) return default_value;

		if(default_prefs.contains(key))
			return default_prefs.getInt(key, default_value);
		else
			return default_value;
	}

	public long getLong(String key, long default_value)
	{
		if(prefs != null && prefs.contains(key))
			return prefs.getLong(key, default_value);

		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(default_prefs == null) return default_value;

		if(default_prefs.contains(key))
			return default_prefs.getLong(key, default_value);
		else
			return default_value;
	}

	public String getString(String key, String default_value)
	{
		if(prefs != null && prefs.contains(key))
			return prefs.getString(key, default_value);

		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(default_prefs == null) return default_value;

		if(default_prefs.contains(key))
			return default_prefs.getString(key, default_value);
		else
			return default_value;
	}

	public boolean contains(String key)
	{
		if(prefs != null && prefs.contains(key))
			return true;

		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if(default_prefs == null) return false;

		if(default_prefs.contains(key))
			return true;
		else
			return false;
	}

	/**
	 * Writes only to the private file, never to the default preferences. commit() writes
	 * synchronously, and its result is ignored.
	 */
	public void putInt(String key, int value)
	{
		if(editor == null) return;

		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Presence is checked in both stores. A key found only in the default preferences is therefore
	 * not copied into the private file.
	 */
	public void putIntIfAbsent(String key, int value)
	{
		if(editor == null) return;

		if(!contains(key))
		{
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public void putLongIfAbsent(String key, long value)
	{
		if(editor == null) return;

		if(!contains(key))
		{
			editor.putLong(key, value);
			editor.commit();
		}
	}
}
