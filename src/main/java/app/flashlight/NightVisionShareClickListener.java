package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener for the Share button in {@link NightVisionActivity}.
 * Delegates to {@link NightVisionActivity#handleAction} with the "Share" action tag.
 */
public class NightVisionShareClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionShareClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NightVisionActivity.handleAction(activity, "Share");
    }
}
