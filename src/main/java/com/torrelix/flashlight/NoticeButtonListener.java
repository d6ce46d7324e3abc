package com.torrelix.flashlight;

import android.view.View;

/** Opens the terms and warnings dialog over the about dialog. */
public class NoticeButtonListener implements View.OnClickListener {
	public final AboutActivity activity;
	
	public NoticeButtonListener(AboutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.showTermsDialog();
	}
}
