package com.torrelix.util;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows simple one-button dialogs. */
public final class DialogHelper {
	private DialogHelper() {
	}
	
	/**
	 * Shows a dialog with a title, an icon, the given layout as its body and one button that closes
	 * it. theme is a style resource id written as a decimal number; cancelable lets back close it.
	 */
	public static void show(Activity activity, String title, int layoutId, int iconId, String theme,
			boolean cancelable, String buttonText) {
		AlertDialog dialog = new AlertDialog.Builder(activity, Integer.parseInt(theme))
				.setTitle(title)
				.setIcon(iconId)
				.setView(layoutId)
				.setCancelable(cancelable)
				// a button without a listener dismisses the dialog
				.setPositiveButton(buttonText, null)
				.create();
		dialog.show();
	}
}
