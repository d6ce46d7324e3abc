/*
 * When the league list preference changes, finds the chosen value among the list's entry values,
 * shows it as the summary and hands it to the settings activity so it can rebuild its team list;
 * changes to other keys pass through untouched.
 */
package app.flashlight;

import android.preference.ListPreference;
import android.preference.Preference;

import com.torrelix.flashlight.FansSettingsActivity;

/**
 * Shows the selected league value as the preference summary and passes it
 * to {@link FansSettingsActivity}.
 */
public class LeaguePreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    public final FansSettingsActivity activity;

    public LeaguePreferenceChangeListener(FansSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String stringValue = (String) newValue;

        if (preference.getKey().equals("pref_league")) {
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);

            CharSequence[] entryValues = listPreference.getEntryValues();
            // The summary shows the stored entry value itself, not the human-readable entry label
            // at the same index.
            CharSequence selectedValue = entryValues[prefIndex];

            listPreference.setSummary(selectedValue);

            activity.updateTeamList(selectedValue.toString());
        }


        // Returning true lets the preference store every new value, for this key and any other.
        return true;
    }
}
