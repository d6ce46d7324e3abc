/*
 * Handles a click by calling the static ScreenlightActivity.setMode with the bound activity and
 * mode 2; apart from that activity, it keeps no state of its own.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Mode 2 click listener - switches {@link ScreenlightActivity} to mode 2.
 */
public class ScreenlightMode2Listener implements View.OnClickListener {

    public final ScreenlightActivity activity;

    public ScreenlightMode2Listener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ScreenlightActivity.setMode(activity, 2);
    }
}
