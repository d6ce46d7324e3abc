package app.flashlight;

import com.xw.repo.BubbleSeekBar;

/**
 * Empty {@link BubbleSeekBar.j} implementation.
 */
public class NoOpBubbleSeekListener implements BubbleSeekBar.j {

    public NoOpBubbleSeekListener(MainActivity activity) {
    }
}
