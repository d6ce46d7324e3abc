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
        // Starts the torch controller only when vibration is on and the value differs from the
        // last one seen.
        if (activity.vibrateEnabled && activity.savedProgress != progress) {
            activity.torchController.start();
        }
        // Stored after the comparison, so the next call compares against this value.
        activity.savedProgress = progress;
        activity.applyProgress(progress);
    }

    @Override
    public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
        boolean b = activity.vibrateEnabled;
        // The timer is cancelled only while the controller reports running.
        if (b && activity.torchController.running) {
            activity.torchController.timer.cancel();
        }
        activity.applyProgress(progress);
    }
}
