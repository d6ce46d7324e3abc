/*
 * Finishes the activity handed in when its view is clicked, keeping no other state.
 */
package com.torrelix.flashlight;

import android.app.Activity;
import android.view.View;

/** Closes the about dialog. */
public class OkButtonListener implements View.OnClickListener {
	/**
	 * A plain Activity type, so any screen can use this to close.
	 */
	public final Activity activity;
	
	public OkButtonListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
