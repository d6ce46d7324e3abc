package app.lib.common;

import com.torrelix.flashlight.R;

/** View ids used by the library screens. */
public final class Ids {
    public static final int elvFaqs = R.id.elvFaqs;
    public static final int tvFaqHeader = R.id.tvFaqHeader;
    public static final int tvFaqItem = R.id.tvFaqItem;

    private Ids() {
    }
}
