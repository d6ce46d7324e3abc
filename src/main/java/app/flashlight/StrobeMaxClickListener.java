package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the max button: moves the strobe bar to 10 (steady light) and, when the
 * flash is usable, turns the light on.
 */
public class StrobeMaxClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public StrobeMaxClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "StrobeMax");
        if (mainActivity.busy) {
            return;
        }
        mainActivity.busy = true;
        mainActivity.strobeSeekBar.setProgress(10);

        if (mainActivity.hasFlash && mainActivity.flashAccessible) {
            mainActivity.lightState = 1;
            mainActivity.touchMode = 0;
            mainActivity.startStrobeThread();
        }
        mainActivity.busy = false;
        mainActivity.refreshUi();
    }
}
