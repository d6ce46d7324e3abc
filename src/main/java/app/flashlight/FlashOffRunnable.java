package app.flashlight;

/**
 * Runnable that shows the light indicator as off.
 */
public class FlashOffRunnable implements Runnable {

    public final MainActivity activity;

    public FlashOffRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateLightIndicator(false, false);
    }
}
