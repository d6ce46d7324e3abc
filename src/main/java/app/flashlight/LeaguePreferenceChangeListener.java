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
    public boolean onPreferenceChange(Preference key, Object newValue) {
        String stringValue = (String) newValue;

        if (key.getKey().equals("pref_league")) {
            ListPreference listPreference = (ListPreference) key;
            int prefIndex = listPreference.findIndexOfValue(stringValue);

            CharSequence[] charArray = listPreference.getEntryValues();
            CharSequence selectedValue = charArray[prefIndex];

            listPreference.setSummary(selectedValue);

            activity.updateTeamList(selectedValue.toString());
        }


        return true;
    }
}
