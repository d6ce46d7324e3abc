package app.flashlight;

import android.view.View;

import app.analytics.Tracker;

/**
 * Click listener for the compass pointer: shows the heading as a toast (a long press opens the
 * calibration dialog instead, see CompassPointerLongPressListener).
 */
public class CompassPointerClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    public CompassPointerClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        Tracker.instance.logEvent("Click", "Button", "CompassPointer");
        MainActivity.showCompassHeading(mainActivity, 0);
    }
}
