package app.lib.common;

import com.torrelix.flashlight.R;

/** Layouts used by the library screens. */
public final class Layouts {
    /** The FAQ screen: an AnimatedExpandableListView elvFaqs. */
    public static final int activity_faq = R.layout.activity_faq;
    /** A question row: a TextView tvFaqHeader. */
    public static final int z_a_faq_list_group = R.layout.z_a_faq_list_group;
    /** An answer row: a TextView tvFaqItem. */
    public static final int z_a_faq_list_item = R.layout.z_a_faq_list_item;

    private Layouts() {
    }
}
