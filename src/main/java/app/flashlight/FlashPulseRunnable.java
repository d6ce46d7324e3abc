package app.flashlight;

import com.torrelix.flashlight.ScreenlightActivity;

import app.common.flashlight.LegacyTorch;

/**
 * Disco strobe thread: switches the flash on for half of each pulsePeriod and off for the other
 * half, for as long as it is the activity's flashThread and is not interrupted.
 */
public class FlashPulseRunnable extends Thread {
    public final ScreenlightActivity activity;

    public FlashPulseRunnable(ScreenlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean on = false;
        while (activity.flashThread == this) {
            on = !on;
            if (activity.cameraController != null) {
                if (on) {
                    activity.cameraController.turnOn();
                } else {
                    activity.cameraController.turnOff();
                }
            } else if (activity.flashController != null) {
                activity.flashController.setFlashMode(on ? LegacyTorch.MODE_TORCH : LegacyTorch.MODE_OFF);
            }
            try {
                // pulsePeriod is re-read every half wave, so the bar changes the speed at once.
                Thread.sleep(Math.max(activity.pulsePeriod / 2, 1));
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
