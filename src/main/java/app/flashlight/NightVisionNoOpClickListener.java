/*
 * Consumes clicks without any effect; the activity passed to the constructor is neither stored nor
 * used.
 */
package app.flashlight;

import android.view.View;

import com.torrelix.flashlight.NightVisionActivity;

/**
 * Click listener that does nothing.
 */
public class NightVisionNoOpClickListener implements View.OnClickListener {

    public NightVisionNoOpClickListener(NightVisionActivity activity) {

    }

    @Override
    public void onClick(View v) {

    }
}
