package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the disco strobe button: opens the disco strobe screen (it needs a usable flash) through {@link MainActivity#launchFeature(String)}.
 */
public class DiscoStrobeClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public DiscoStrobeClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "Disco");
        mainActivity.launchFeature("Disco");
    }
}
