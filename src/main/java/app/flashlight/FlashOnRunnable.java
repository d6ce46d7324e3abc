package app.flashlight;

/**
 * Runnable that switches the torch on.
 */
public class FlashOnRunnable implements Runnable {

    public final MainActivity activity;

    public FlashOnRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateLightIndicator(true, false);
    }
}
