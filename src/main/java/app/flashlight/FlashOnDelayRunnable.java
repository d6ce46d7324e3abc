package app.flashlight;

/**
 * Runnable that switches the torch on.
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
