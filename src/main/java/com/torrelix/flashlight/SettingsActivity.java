package com.torrelix.flashlight;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import common.ui.UiUtils;
import app.util.AppPrefs;

/**
 * Settings of the main screen. The values go to the default shared preferences, where AppPrefs
 * reads them; the main screen applies them when it resumes.
 */
public class SettingsActivity extends PreferenceActivity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        AppPrefs.bindListSummary(this, "pref_theme");

        // Locale
        UiUtils.setLocale(SettingsActivity.this, "en");
    }
}
