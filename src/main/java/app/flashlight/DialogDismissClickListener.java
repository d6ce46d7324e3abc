/*
 * Dismisses the dialog given at construction whenever the bound view is clicked, without reading
 * or changing any activity state.
 */
package app.flashlight;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that simply dismisses the associated dialog.
 */
public class DialogDismissClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DialogDismissClickListener(MainActivity mainActivity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
