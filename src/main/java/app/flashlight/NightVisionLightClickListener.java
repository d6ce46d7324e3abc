package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener for the Light button in {@link NightVisionActivity}.
 * Delegates to {@link NightVisionActivity#handleAction} with the "Light" action tag.
 */
public class NightVisionLightClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionLightClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NightVisionActivity.handleAction(activity, "Light");
    }
}
