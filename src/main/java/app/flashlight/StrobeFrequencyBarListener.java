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
     * Restarts the strobe timer if strobe is enabled and the frequency changed.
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
     * Called when the slider is released, persisting progress and cancelling a running strobe timer.
     */
    @Override
    public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progressOnFinally, float progressFloat, boolean i2) {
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
