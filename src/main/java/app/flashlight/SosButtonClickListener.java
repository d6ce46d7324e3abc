/*
 * On the SOS button, logs the click, resets the strobe slider and its stored value to 0, then
 * either turns the light on with the strobe thread or, without a usable flash, resets the light
 * preferences; the busy flag blocks re-entry meanwhile.
 */
package app.flashlight;

import android.view.View;

import app.data.Globals;
import common.ui.UiUtils;
import app.util.AppPrefs;

/**
 * Click listener for the SOS button.
 * Starts the SOS flash mode when the flash is available, otherwise stops flashing.
 */
public class SosButtonClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public SosButtonClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Globals.Tracker.logEvent("Click", "Button", "SOS");
        // A click while busy is still logged but otherwise ignored.
        if (mainActivity.busy) {
            return;
        }
        mainActivity.busy = true;
        // Position 0 is written to the bar and to preferences before the flash check, so both
        // branches leave the slider at 0.
        mainActivity.strobeSeekBar.setProgress(0);

        AppPrefs prefs = Globals.prefs;
        if (prefs.editor != null) {
            prefs.editor.putInt("strobe_frequency_bar", 0);
            prefs.editor.commit();
        }

        if (mainActivity.hasFlash && mainActivity.flashAccessible) {
            mainActivity.strobeBarValue = 0;
            mainActivity.lightState = 1;
            mainActivity.touchMode = 0;
            mainActivity.updateMainSwitchImage(1);
            mainActivity.startStrobeThread();
            mainActivity.refreshUi();
            UiUtils.showToast(mainActivity, "SOS - Save Our Souls", false, 0.0F, 0.0F);
            // Busy is cleared on both branches, so the next click is accepted either way.
            mainActivity.busy = false;
        } else {
            mainActivity.resetLightPrefs();
            mainActivity.busy = false;
            mainActivity.refreshUi();
        }
    }
}
