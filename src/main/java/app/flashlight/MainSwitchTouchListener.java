package app.flashlight;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * In sync mode the light is on while the main switch is held: down turns it on, up or cancel
 * turns it off (applyLightState does nothing in normal mode). Returns false, so the click still
 * follows.
 */
public class MainSwitchTouchListener implements View.OnTouchListener {

    public final MainActivity mainActivity;

    public MainSwitchTouchListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mainActivity.flashAccessible && mainActivity.hasFlash) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mainActivity.applyLightState(1);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mainActivity.applyLightState(0);
            }
        }
        return false;
    }
}
