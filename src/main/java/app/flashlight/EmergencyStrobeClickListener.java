package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the emergency strobe button: opens the emergency strobe screen through {@link MainActivity#launchFeature(String)}.
 */
public class EmergencyStrobeClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public EmergencyStrobeClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "Emergency");
        mainActivity.launchFeature("Emergency");
    }
}
