package app.flashlight;

import app.data.Globals;
import app.util.AppPrefs;
import com.xw.repo.BubbleSeekBar;

/**
 * Listener for changes in the strobe frequency BubbleSeekBar.
 * Updates the strobe interval based on frequency (progress * 10), and persists
 * the progress to the preferences when the slider is released.
 */
public class StrobeFrequencyBarListener extends BubbleSeekBar.OnProgressChangedListenerAdapter {

    public final MainActivity mainActivity;

    public StrobeFrequencyBarListener(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    /**
     * Called when the progress changes.
     * Starts a haptic buzz if vibration is enabled and the step changed.
     */
    @Override
    public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        if (mainActivity.vibrate && mainActivity.strobeBarValue != progress) {
            mainActivity.delayedTask.start();
        }
        mainActivity.strobeBarValue = progress;
        mainActivity.setStrobeFrequency(progress * 10);
    }

    /**
     * Called when the slider is released, persisting progress and cancelling a pending buzz.
     */
    @Override
    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progressOnFinally, float progressFloat, boolean fromUser) {
        AppPrefs prefs = Globals.prefs;

        if (prefs.editor != null) {
            prefs.editor.putInt("strobe_frequency_bar", progressOnFinally);
            prefs.editor.commit();
        }
        if (mainActivity.vibrate && mainActivity.delayedTask.running) {
            mainActivity.delayedTask.timer.cancel();
        }
    }
}
