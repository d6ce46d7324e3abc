package app.flashlight;

import com.xw.repo.BubbleSeekBar;

/**
 * The strobe bar's section texts: adds none to the bar's own.
 */
public class StrobeSectionTextArray implements BubbleSeekBar.CustomSectionTextArray {

    public StrobeSectionTextArray(MainActivity activity) {
    }
}
