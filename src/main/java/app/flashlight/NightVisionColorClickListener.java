package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener for the Color button in {@link NightVisionActivity}.
 * Delegates to {@link NightVisionActivity#handleAction} with the "Color" action tag.
 */
public class NightVisionColorClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionColorClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NightVisionActivity.handleAction(activity, "Color");
    }
}
