package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the night vision button: opens the night-vision camera through {@link MainActivity#launchFeature(String)}.
 */
public class NightVisionClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public NightVisionClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "NightVision");
        mainActivity.launchFeature("NightVision");
    }
}
