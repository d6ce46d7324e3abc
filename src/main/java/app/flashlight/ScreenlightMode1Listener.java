/*
 * Handles a click by calling the static ScreenlightActivity.setMode with the bound activity and
 * mode 1; it is one of five listeners differing only in that number.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Mode 1 click listener - switches {@link ScreenlightActivity} to mode 1.
 */
public class ScreenlightMode1Listener implements View.OnClickListener {

    public final ScreenlightActivity activity;

    public ScreenlightMode1Listener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ScreenlightActivity.setMode(activity, 1);
    }
}
