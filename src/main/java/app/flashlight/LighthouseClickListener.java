package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the lighthouse button: opens the lighthouse screen through {@link MainActivity#launchFeature(String)}.
 */
public class LighthouseClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public LighthouseClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "Lighthouse");
        mainActivity.launchFeature("Lighthouse");
    }
}
