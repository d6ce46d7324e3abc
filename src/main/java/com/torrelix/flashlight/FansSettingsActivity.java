/*
 * Preference screen where the user picks a sports league, a team and an effect. onCreate loads the
 * XML, binds list summaries, wires the exit link and attaches a change listener to the league.
 * onStart refills the team list from the stored league and shows the stored team. updateTeamList
 * maps each exact league label to its team array, and any other label gets the national-team list.
 * Entries and values come from the same array, so the stored team value is the label shown.
 */
package com.torrelix.flashlight;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import common.ui.UiUtils;
import app.flashlight.LeaguePreferenceChangeListener;
import app.util.AppPrefs;

public class FansSettingsActivity extends PreferenceActivity
{
    public static final int DEFAULT_VALUE = 0;

    /**
     * Looks up the team list and fills it from one string array per league. A missing preference
     * returns without change. The label must match a case exactly, including accents, or the
     * national list is used. The league must be non-null, since a switch on a null String throws.
     */
    public final void updateTeamList(String league) {
        ListPreference teamPreference = (ListPreference)findPreference("pref_team");
        if (teamPreference == null) {
            return;
        }

        switch (league) {
            case "MLB (USA)":
                teamPreference.setEntries(R.array.teams_mlb);
                // The values come from the same array as the entries, so the saved team is the
                // text shown.
                teamPreference.setEntryValues(R.array.teams_mlb);
                break;
            case "NBA (USA)":
                teamPreference.setEntries(R.array.teams_nba);
                teamPreference.setEntryValues(R.array.teams_nba);
                break;
            case "NFL (USA)":
                teamPreference.setEntries(R.array.teams_nfl);
                teamPreference.setEntryValues(R.array.teams_nfl);
                break;
            case "NHL (USA)":
                teamPreference.setEntries(R.array.teams_nhl);
                teamPreference.setEntryValues(R.array.teams_nhl);
                break;
            case "MLS (USA)":
                teamPreference.setEntries(R.array.teams_mls);
                teamPreference.setEntryValues(R.array.teams_mls);
                break;
            case "Champions League":
                teamPreference.setEntries(R.array.teams_champions_fc);
                teamPreference.setEntryValues(R.array.teams_champions_fc);
                break;
            case "Euroleague (Europe)":
                teamPreference.setEntries(R.array.teams_euroleague_bc);
                teamPreference.setEntryValues(R.array.teams_euroleague_bc);
                break;
            case "Premier League (England)":
                teamPreference.setEntries(R.array.teams_premier);
                teamPreference.setEntryValues(R.array.teams_premier);
                break;
            case "Serie A (Italy)":
                teamPreference.setEntries(R.array.teams_seriaa);
                teamPreference.setEntryValues(R.array.teams_seriaa);
                break;
            case "Bundesliga (Germany)":
                teamPreference.setEntries(R.array.teams_bundesliga);
                teamPreference.setEntryValues(R.array.teams_bundesliga);
                break;
            case "Ligue 1 (France)":
                teamPreference.setEntries(R.array.teams_ligue1);
                teamPreference.setEntryValues(R.array.teams_ligue1);
                break;
            case "LaLiga (Spain)":
                teamPreference.setEntries(R.array.teams_laliga);
                teamPreference.setEntryValues(R.array.teams_laliga);
                break;
            case "Eredivisie (Netherlands)":
                teamPreference.setEntries(R.array.teams_holland_fc);
                teamPreference.setEntryValues(R.array.teams_holland_fc);
                break;
            case "Premier League (Russia)":
                teamPreference.setEntries(R.array.teams_russia_fc);
                teamPreference.setEntryValues(R.array.teams_russia_fc);
                break;
            case "Série A (Brazil)":
                teamPreference.setEntries(R.array.teams_brazil_fc);
                teamPreference.setEntryValues(R.array.teams_brazil_fc);
                break;
            case "Superliga (Argentina)":
                teamPreference.setEntries(R.array.teams_argentina_fc);
                teamPreference.setEntryValues(R.array.teams_argentina_fc);
                break;
            case "Primeira Liga (Portugal)":
                teamPreference.setEntries(R.array.teams_portugal_fc);
                teamPreference.setEntryValues(R.array.teams_portugal_fc);
                break;
            case "Indian Leagues (India)":
                teamPreference.setEntries(R.array.teams_india_cfc);
                teamPreference.setEntryValues(R.array.teams_india_cfc);
                break;
            case "Süper Lig (Turkey)":
                teamPreference.setEntries(R.array.teams_turkey_fc);
                teamPreference.setEntryValues(R.array.teams_turkey_fc);
                break;
            case "Liga MX (Mexico)":
                teamPreference.setEntries(R.array.teams_mexico_fc);
                teamPreference.setEntryValues(R.array.teams_mexico_fc);
                break;
            // Any unmatched label, including one spelled differently, falls back to the
            // national-team list.
            default:
                teamPreference.setEntries(R.array.teams_national);
                teamPreference.setEntryValues(R.array.teams_national);
                break;
        }
    }

    /**
     * Preferences are loaded first because every later lookup by key needs them in place.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_fans);
        // Binding by key needs the preferences loaded by the line before.
        AppPrefs.bindListSummary(this, "pref_team");
        AppPrefs.bindListSummary(this, "pref_effect");

        // Locale
        UiUtils.setLocale(FansSettingsActivity.this, "en");

        // Setup link to finish activity
        Preference exitPreference = getPreferenceManager().findPreference("exitlink");
        if (exitPreference != null) {
            // Returning true marks the click handled, so no other handling runs for it.
            exitPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference)
                {
                    FansSettingsActivity.this.finish();
                    return true;
                }
            });
        }

        // League summary and update listener
        ListPreference leaguePreference = (ListPreference)findPreference("pref_league");
        if (leaguePreference != null) {
            // The summary shows the stored league value itself; later changes go through
            // LeaguePreferenceChangeListener, which is given this activity.
            leaguePreference.setSummary(leaguePreference.getValue());
            leaguePreference.setOnPreferenceChangeListener(new LeaguePreferenceChangeListener(FansSettingsActivity.this));
        }
    }

    /**
     * Runs each time the screen becomes visible, so the team list follows the stored league.
     * Unlike onCreate, this assumes both preferences exist and that the league has a value.
     */
    public void onStart() {
        super.onStart();
        ListPreference srcListPreference = (ListPreference)findPreference("pref_league");
        updateTeamList(srcListPreference.getValue());

        ListPreference destListPreference = (ListPreference)findPreference("pref_team");
        // The raw value serves as the summary because team entries and values share one array.
        destListPreference.setSummary(destListPreference.getValue());
    }

    /**
     * Only hands over to the base class; no state is saved here.
     */
    public void onStop() {
        super.onStop();
    }
}
