package app.flashlight;

import com.torrelix.flashlight.FanlightActivity;
import com.xw.repo.BubbleSeekBar;

public class FanlightSeekBarListener extends BubbleSeekBar.OnProgressChangedListenerAdapter {
    public final FanlightActivity activity;

    public FanlightSeekBarListener(FanlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
        // Starts the vibration task only when vibration is on and the value differs from the
        // last one seen.
        if (activity.vibrateEnabled && activity.savedProgress != progress) {
            activity.vibrationTask.start();
        }
        // Stored after the comparison, so the next call compares against this value.
        activity.savedProgress = progress;
        activity.applyProgress(progress);
    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
        // The timer is cancelled only while the vibration task reports running.
        if (activity.vibrateEnabled && activity.vibrationTask.running) {
            activity.vibrationTask.timer.cancel();
        }
        activity.applyProgress(progress);
    }
}
