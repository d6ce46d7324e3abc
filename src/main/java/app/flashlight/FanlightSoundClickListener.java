package app.flashlight;

import android.view.View;

import common.ui.UiUtils;
import com.torrelix.flashlight.FanlightActivity;
import com.torrelix.flashlight.R;

/**
 * Click listener for the sound button in {@link FanlightActivity}.
 * Vibrates if enabled, toggles the sound state and switches the button drawable to match it.
 */
public class FanlightSoundClickListener implements View.OnClickListener {

    public final FanlightActivity activity;

    public FanlightSoundClickListener(FanlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.vibrateEnabled)
            activity.vibrationTask.vibrate();
        activity.soundMuted = !activity.soundMuted;
        if (!activity.soundMuted)
            activity.playRandomSound();
        else
            activity.stopSound();

        if (activity.soundMuted)
            UiUtils.setButtonDrawable(activity, R.id.butSound, R.drawable.btn_fan_sound_off);
        else
            UiUtils.setButtonDrawable(activity, R.id.butSound, R.drawable.btn_fan_sound);
    }
}
