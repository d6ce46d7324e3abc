/*
 * Closes a dialog from a button click by first asking the main activity to refresh its banner ad
 * and then dismissing the dialog it was built with.
 */
package app.flashlight;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that calls {@link MainActivity#refreshBannerAd()} and dismisses the dialog.
 */
public class ConfirmCloseClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;
    public final Dialog dialog;

    public ConfirmCloseClickListener(MainActivity mainActivity, Dialog dialog) {
        this.mainActivity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        mainActivity.refreshBannerAd();
        dialog.dismiss();
    }
}
