package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the colour transition button: opens the colour transition screen through {@link MainActivity#launchFeature(String)}.
 */
public class ColorTransClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public ColorTransClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "ColorTrans");
        mainActivity.launchFeature("ColorTrans");
    }
}
