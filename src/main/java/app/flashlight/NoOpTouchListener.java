/*
 * Touch listener that ignores the controller it receives and returns false, so every touch event
 * is left unconsumed.
 */
package app.flashlight;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class NoOpTouchListener implements View.OnTouchListener {
    public NoOpTouchListener(MainActivity controller) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
