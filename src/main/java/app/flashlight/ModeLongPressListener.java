package app.flashlight;

import android.view.View;

public class ModeLongPressListener implements View.OnLongClickListener {
    public final ModeController controller;

    public ModeLongPressListener(ModeController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onLongClick(View v) {
        ModeController.showCompassHeading(controller, 1);
        // True consumes the long press, so no click fires after it.
        return true;
    }
}
