package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener for the Save button in {@link NightVisionActivity}.
 * Delegates to {@link NightVisionActivity#handleAction} with the "Save" action tag.
 */
public class NightVisionSaveClickListener implements View.OnClickListener {

    public final NightVisionActivity activity;

    public NightVisionSaveClickListener(NightVisionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        NightVisionActivity.handleAction(activity, "Save");
    }
}
