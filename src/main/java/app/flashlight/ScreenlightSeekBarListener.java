/*
 * Seek-bar listener for the screen light: each progress change is applied immediately, and the
 * bar's final progress is saved once, when a touch drag ends.
 */
package app.flashlight;

import android.widget.SeekBar;

import com.torrelix.flashlight.ScreenlightActivity;

public class ScreenlightSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final ScreenlightActivity activity;

    public ScreenlightSeekBarListener(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.applyEffectProgress(progress);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        activity.saveEffectProgress(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
}
