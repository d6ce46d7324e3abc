/*
 * Mirrors the sensitivity seek bar in a text line and on the shared torch while the thumb moves,
 * and writes the value to the night vision preferences only when the user lets go, then asks the
 * activity to redraw its sensitivity line.
 */
package app.flashlight;

import android.widget.SeekBar;
import android.widget.TextView;

import app.util.AppPrefs;
import com.torrelix.flashlight.NightVisionActivity;
import com.torrelix.flashlight.R;

/**
 * Listener for the sensitivity seek bar in Night Vision mode.
 * Shows the percentage, applies it to the camera and stores it when tracking stops.
 */
public class NightVisionSensitivityListener implements SeekBar.OnSeekBarChangeListener {

    public final NightVisionActivity activity;

    public NightVisionSensitivityListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is shown as a percentage, so a progress of 35 reads "35%", while the torch gets
        // the raw number 35.
        String value = progress + "%";
        TextView line = activity.findViewById(R.id.textSensitivityLine);
        line.setText(value);
        // Applied on every change, including ones not made by the user, because fromUser is not
        // checked.
        NightVisionActivity.torch.setSensitivity(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        AppPrefs prefs = NightVisionActivity.prefs;
        if (prefs.editor != null) {
            prefs.editor.putInt("gui_nv_sensitivity", progress);
            prefs.editor.commit();
        }
        activity.updateSensitivityLine();
    }
}
