package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.ScreenlightActivity;

/**
 * Color temperature button of the white bulb: steps colorTempMode through 0..4, then repaints the
 * screen at the current bar level and relabels the bar.
 */
public class TempClickListener implements View.OnClickListener {
    public final ScreenlightActivity activity;

    public TempClickListener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.colorTempMode = (activity.colorTempMode + 1) % 5;
        activity.applyEffectProgress(activity.seekBar.getProgress());
        activity.updateColorTempLabel();
    }
}
