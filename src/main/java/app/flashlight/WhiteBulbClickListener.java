package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the white bulb button: opens the white screen light through {@link MainActivity#launchFeature(String)}.
 */
public class WhiteBulbClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public WhiteBulbClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "WhiteBulb");
        mainActivity.launchFeature("WhiteBulb");
    }
}
