package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the fans light button: opens the fan light screen through {@link MainActivity#launchFeature(String)}.
 */
public class FanlightClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public FanlightClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "FansLight");
        mainActivity.launchFeature("FansLight");
    }
}
