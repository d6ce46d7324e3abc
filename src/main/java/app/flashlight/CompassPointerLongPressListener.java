/*
 * Long-press handler that calls MainActivity.showCompassHeading with its stored controller and the
 * value 1, then returns true so the long press is consumed.
 */
package app.flashlight;

import android.view.View;

public class CompassPointerLongPressListener implements View.OnLongClickListener {
    public final MainActivity controller;

    public CompassPointerLongPressListener(MainActivity controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity.showCompassHeading(controller, 1);
        return true;
    }
}
