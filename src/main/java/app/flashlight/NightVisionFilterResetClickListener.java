/*
 * On click, asks the night vision activity to set its filter list visibility with the value 0; the
 * listener holds no state besides that activity.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener that calls {@link NightVisionActivity#setFilterListVisible} with 0.
 */
public class NightVisionFilterResetClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionFilterResetClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setFilterListVisible(0);
    }
}
