/*
 * Handles a click by calling the static ScreenlightActivity.setMode with the bound activity and
 * mode 5; apart from that activity, it keeps no state of its own.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Mode 5 click listener - switches {@link ScreenlightActivity} to mode 5.
 */
public class ScreenlightMode5Listener implements View.OnClickListener {

    public final ScreenlightActivity activity;

    public ScreenlightMode5Listener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ScreenlightActivity.setMode(activity, 5);
    }
}
