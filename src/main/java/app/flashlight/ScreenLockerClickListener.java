package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the lock button: locks the screen when unlocked and unlocks it when locked.
 * refreshUi then shows the lock icon and enables or disables the other controls.
 */
public class ScreenLockerClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public ScreenLockerClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "ScreenLocker");
        if (mainActivity.lockState == 0) {
            mainActivity.lockState = 1;
        } else {
            mainActivity.lockState = 0;
        }
        mainActivity.refreshUi();
    }
}
