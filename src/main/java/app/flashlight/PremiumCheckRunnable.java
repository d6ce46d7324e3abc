/*
 * If a billing helper exists, checks whether the "premium" item is owned: owners get a toast,
 * everyone else is sent into the purchase flow for that item on the given activity.
 */
package app.flashlight;

import android.app.Activity;

import common.ui.UiUtils;

/**
 * Shows a notice if the premium item is already purchased;
 * otherwise launches the purchase flow.
 */
public class PremiumCheckRunnable implements Runnable {

    public final MainActivity mainActivity;
    public final Activity activity;

    public PremiumCheckRunnable(MainActivity mainActivity, Activity activity) {
        this.mainActivity = mainActivity;
        this.activity = activity;
    }

    @Override
    public void run() {
        // With no billing helper yet, running this does nothing at all.
        if (MainActivity.billingHelper != null) {
            boolean purchased = MainActivity.billingHelper.isPurchased("premium");
            if (purchased) {
                UiUtils.showToast(mainActivity.getBaseContext(), "You are already PRO!", false, 0.0F, 0.0F);
            } else {
                MainActivity.billingHelper.purchase(activity, "premium");
            }
        }
    }
}
