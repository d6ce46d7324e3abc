package app.flashlight;

import android.view.View;

import app.data.Globals;
import app.ui.UiUtils;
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
        if (mainActivity.sosRunning) {
            return;
        }
        mainActivity.sosRunning = true;
        mainActivity.strobeBar.setProgress(0);

        AppPrefs prefs = Globals.prefs;
        if (prefs.editor != null) {
            prefs.editor.putInt("strobe_frequency_bar", 0);
            prefs.editor.commit();
        }

        if (mainActivity.hasFlash && mainActivity.isCameraReady()) {
            mainActivity.sosStep = 0;
            mainActivity.mode = 1;
            mainActivity.subMode = 0;
            mainActivity.setFlashMode(1);
            mainActivity.startFlashing();
            mainActivity.refreshUi();
            UiUtils.showToast(mainActivity, "SOS - Save Our Souls", false, 0.0F, 0.0F);
            mainActivity.sosRunning = false;
        } else {
            mainActivity.stopFlashing();
            mainActivity.sosRunning = false;
            mainActivity.refreshUi();
        }
    }
}
