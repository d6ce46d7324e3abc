/*
 * Reads the text typed in the promo dialog and either closes quietly, reports why the code is
 * refused, or redeems the one code key it knows and shows a success dialog. Any input containing
 * app, of, the and day, in any case and order, counts as that code; if a record of it is already
 * stored, it must still be live and unexpired. Every path ends by dismissing the promo dialog.
 */
package app.flashlight;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.data.Globals;
import common.ui.UiUtils;
import app.util.AppPrefs;
import com.torrelix.flashlight.R;

import java.util.Locale;

/**
 * Handles the promo code redemption button click.
 * Validates the entered promo code. The only accepted code is
 * "app of the day" variants. On success, redeems the code and
 * shows the success dialog. Shows informative toast messages
 * for invalid or expired codes.
 */
public class PromoCodeClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;
    public final Dialog promoDialog;
    public final Dialog successDialog;

    public PromoCodeClickListener(MainActivity mainActivity, Dialog promoDialog, Dialog successDialog) {
        this.mainActivity = mainActivity;
        this.promoDialog = promoDialog;
        this.successDialog = successDialog;
    }

    @Override
    public void onClick(View v) {

        EditText editText = promoDialog.findViewById(R.id.editText);
        // Trimming means input of only spaces counts as empty and closes the dialog with no
        // message.
        String codeEnter = editText.getText().toString().trim();

        if (codeEnter == null) {
            promoDialog.dismiss();
            return;
        }

        if (codeEnter.length() == 0) {
            promoDialog.dismiss();
            return;
        }

        // Availability is checked before the text is matched, so even a wrong code gets the "not
        // available" toast.
        if (!mainActivity.isPromoCodeAvailable()) {
            UiUtils.showToast(mainActivity.getBaseContext(), "promo not available yet", false, 0.0F, 0.0F);
            promoDialog.dismiss();
            return;
        }

        String promoCode = codeEnter.toLowerCase(Locale.US);

        // Matching is by substring, so "Happy Days of Theo" passes too, since it contains app,
        // days, of and the.
        if ((promoCode.contains("app")) && (promoCode.contains("of")) && (promoCode.contains("the")) && (promoCode.contains("day"))) {

            // An existing record is checked for validity; with no record the code goes straight to
            // redemption.
            if (MainActivity.promoStore.hasCode("appoftheday2013")) {
                boolean isValid = MainActivity.promoStore.hasCode("appoftheday2013");
                AppPrefs appPrefs = MainActivity.promoStore.prefs;
                if ((appPrefs == null) || (!isValid))
                    isValid = false;
                else {
                    // A missing terminated flag defaults to 1, which counts as terminated, so the
                    // record must store 0 to stay valid.
                    int terminated = appPrefs.getInt("appoftheday2013_terminated", 1);
                    isValid = (terminated == 0);

                    if (!isValid)
                        isValid = false;
                    else {
                        int codeType = appPrefs.getInt("appoftheday2013_type");
                        // This reduces to requiring a code type of exactly 1.
                        if ((codeType == 0) || (codeType != 1))
                            isValid = false;
                        else {
                            int due_year = appPrefs.getInt("appoftheday2013_due_year");
                            int due_month = appPrefs.getInt("appoftheday2013_due_month");
                            int due_day = appPrefs.getInt("appoftheday2013_due_day");

                            // A due year of 0 is refused outright; otherwise validity rests on
                            // UiUtils.isValidDate with day, month and year in that order.
                            if (due_year == 0)
                                isValid = false;
                            else
                                isValid = UiUtils.isValidDate(due_day, due_month, due_year);
                        }
                    }
                }

                if (!isValid) {
                    UiUtils.showToast(mainActivity.getBaseContext(), "this code was expired", false, 0.0F, 0.0F);
                    promoDialog.dismiss();
                    return;
                }
            }

            boolean redeemed = MainActivity.promoStore.redeem("appoftheday2013", true, 26, 3, 2015);

            // The event is logged after the redeem attempt, whether or not it succeeded.
            Globals.Tracker.logEvent("Click", "General", "PromoCodeInsertion");

            if (!redeemed) {
                UiUtils.showToast(mainActivity.getBaseContext(), "unknown error occured", false, 0.0F, 0.0F);
                promoDialog.dismiss();
                return;
            } else {

                // Both the OK button and the dismiss listener refresh the banner ad, so closing by
                // OK refreshes it twice and any other dismissal refreshes it once.
                Button butSuccessOK = successDialog.findViewById(R.id.bOK);
                butSuccessOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.refreshBannerAd();
                        successDialog.dismiss();
                    }
                });

                successDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mainActivity.refreshBannerAd();
                    }
                });

                successDialog.show();
                promoDialog.dismiss();
                return;
            }

        } else {
            UiUtils.showToast(mainActivity.getBaseContext(), "invalid code", false, 0.0F, 0.0F);
            promoDialog.dismiss();
            return;
        }
    }
}
