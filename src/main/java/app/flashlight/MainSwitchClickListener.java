package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the main switch: toggles the light (in sync mode the touch listener drives it
 * instead, and toggleFlash ignores the click).
 */
public class MainSwitchClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public MainSwitchClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "MainSwitch");
        mainActivity.toggleFlash(false);
    }
}
