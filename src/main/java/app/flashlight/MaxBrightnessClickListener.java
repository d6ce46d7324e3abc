/*
 * Click handler that sets ScreenlightActivity's seek bar to progress 100 each time the bound view
 * is clicked.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

public class MaxBrightnessClickListener implements View.OnClickListener {
    public final ScreenlightActivity activity;

    public MaxBrightnessClickListener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.seekBar.setProgress(100);
    }
}
