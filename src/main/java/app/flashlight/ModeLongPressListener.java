package app.flashlight;

import android.view.View;

public class ModeLongPressListener implements View.OnLongClickListener {
    public final MainActivity controller;

    public ModeLongPressListener(MainActivity controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLongClick(View v) {
        MainActivity.showCompassHeading(controller, 1);
        // True consumes the long press, so no click fires after it.
        return true;
    }
}
