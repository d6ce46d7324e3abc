/*
 * Handles a click by calling the static ScreenlightActivity.setMode with the bound activity and
 * mode 3; apart from that activity, it keeps no state of its own.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Mode 3 click listener - switches {@link ScreenlightActivity} to mode 3.
 */
public class ScreenlightMode3Listener implements View.OnClickListener {

    public final ScreenlightActivity activity;

    public ScreenlightMode3Listener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ScreenlightActivity.setMode(activity, 3);
    }
}
