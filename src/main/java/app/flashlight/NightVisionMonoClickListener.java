package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener for the Mono button in {@link NightVisionActivity}.
 * Delegates to {@link NightVisionActivity#handleAction} with the "Mono" action tag.
 */
public class NightVisionMonoClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionMonoClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NightVisionActivity.handleAction(activity, "Mono");
    }
}
