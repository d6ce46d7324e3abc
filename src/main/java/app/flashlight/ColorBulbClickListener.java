package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the colour bulb button: opens the coloured screen light through {@link MainActivity#launchFeature(String)}.
 */
public class ColorBulbClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public ColorBulbClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "ColorBulb");
        mainActivity.launchFeature("ColorBulb");
    }
}
