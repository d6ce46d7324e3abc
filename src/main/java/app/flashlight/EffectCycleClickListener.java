/*
 * Click handler that moves FanlightActivity's effect through five values, saves the new choice,
 * and refreshes the screen, with optional vibration feedback first.
 */
package app.flashlight;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.torrelix.flashlight.FanlightActivity;

import app.util.AppPrefs;

public class EffectCycleClickListener implements View.OnClickListener {
    public final FanlightActivity activity;

    public EffectCycleClickListener(FanlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.vibrateEnabled) {
            activity.vibrationTask.start();
        }
        // Cycles through 0 to 4; for example, 4 + 1 wraps to 0.
        activity.effectMode = (activity.effectMode + 1) % 5;
        // Persist the selected effect under "pref_effect"
        AppPrefs settings = activity.settings;
        String value = Integer.toString(activity.effectMode);
        // The write runs only when the AppPrefs editor exists, but it goes through a fresh editor
        // from the default shared preferences of settings.context, storing the effect as a decimal
        // string.
        if (settings.editor != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings.context);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("pref_effect", value);
                    editor.commit();
                }
            }
        }
        // Colours are refreshed before layout visibility, after the new mode has been stored.
        activity.updateColors();
        activity.updateLayoutVisibility();
    }
}
