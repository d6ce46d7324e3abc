package app.flashlight;

/**
 * Runnable that shows the light indicator as on.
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
