/*
 * Dismisses the dialog given at construction whenever the view this listener is set on is clicked.
 */
package app.base;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the help dialog.
 */
public class HelpDismissClickListener implements View.OnClickListener {
	/**
	 * Fixed at construction, so every click dismisses this same dialog.
	 */
	public final Dialog dialog;

	public HelpDismissClickListener(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
