/*
 * Handles a click by calling the static ScreenlightActivity.setMode with the bound activity and
 * mode 4; apart from that activity, it keeps no state of its own.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Mode 4 click listener - switches {@link ScreenlightActivity} to mode 4.
 */
public class ScreenlightMode4Listener implements View.OnClickListener {

    public final ScreenlightActivity activity;

    public ScreenlightMode4Listener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ScreenlightActivity.setMode(activity, 4);
    }
}
