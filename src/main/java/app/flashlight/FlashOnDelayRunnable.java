package app.flashlight;

/**
 * Runnable that shows the light indicator as on.
 */
public class FlashOnDelayRunnable implements Runnable {

    public final MainActivity activity;

    public FlashOnDelayRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateLightIndicator(true, false);
    }
}
