/*
 * Click handler for the flash button: it can start vibration feedback, then flips activity.flashOn
 * and calls startFlashing or stopFlashing to match.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.FanlightActivity;

public class FlashToggleClickListener implements View.OnClickListener {
    public final FanlightActivity activity;

    public FlashToggleClickListener(FanlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.vibrateEnabled) {
            activity.vibrationTask.start();
        }
        // Without flashHelper the click only starts the vibration task, and flashOn stays
        // unchanged.
        if (activity.flashHelper != null) {
            // The flag is written before startFlashing or stopFlashing is called, so it already
            // holds the new state during those calls.
            boolean newState = !activity.flashOn;
            activity.flashOn = newState;
            if (newState) {
                activity.startFlashing();
                return;
            } else {
                activity.stopFlashing();
                return;
            }
        }
    }
}
