/*
 * Click handler for the touch-mode button: it logs the click and, unless a toggle is already
 * marked busy, either resets the light preferences when flash is missing or inaccessible, or flips
 * touchMode, turns the light state off, calls startStrobeThread and refreshes the UI.
 */
package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

public class ModeToggleClickListener implements View.OnClickListener {
    public final MainActivity controller;

    public ModeToggleClickListener(MainActivity controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "TouchMode");
        // busy blocks reentry while a toggle runs, and it is cleared again on both paths.
        if (!controller.busy) {
            controller.busy = true;
            // When touch mode is unsupported or unusable, resetLightPrefs sets touchMode to 0.
            if (!controller.hasFlash || !controller.flashAccessible) {
                controller.resetLightPrefs();
                controller.busy = false;
                controller.refreshUi();
                return;
            } else {
                // A touchMode of 0 becomes 1, and any other value becomes 0.
                if (controller.touchMode == 0) {
                    controller.touchMode = 1;
                } else {
                    controller.touchMode = 0;
                }
                // Each toggle starts with the light off.
                controller.lightState = 0;
                controller.startStrobeThread();
                controller.refreshUi();
                controller.busy = false;
            }
        }
    }
}
