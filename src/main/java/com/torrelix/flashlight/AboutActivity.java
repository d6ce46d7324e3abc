/*
 * Shows the about dialog on a transparent window, fills its text lines, and hands the OK and
 * notice buttons to listeners given this activity. A session tracker is created in onCreate,
 * started in onStart and stopped in onStop.
 */
package com.torrelix.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torrelix.util.DialogHelper;
import com.torrelix.util.SessionTracker;

import java.util.Locale;

/** Modal dialog to show general information about the app. */
public class AboutActivity extends Activity {
	/**
	 * Static, so all instances share it; each onCreate replaces it with a tracker for the newest
	 * activity.
	 */
	private static SessionTracker sessionTracker;
	
	final void showTermsDialog() {
		// The style resource id is passed as its decimal string.
		DialogHelper.show(this, "Terms & Warnings", R.layout.d_notice, R.drawable.ic_dlg_notices,
				Integer.toString(R.style.NoticeDialog), true, "I Agree");
	}
	
	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme or window feature must be applied before super.onCreate and setContentView to
		// take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		else this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.d_about);
		
		// Must be set here because onStart, which always follows onCreate, dereferences it.
		sessionTracker = new SessionTracker(this);
		
		final TextView companyLine = (TextView) this.findViewById(R.id.about_company_line);
		companyLine.setText("\u00a9 2013 Examplesoft Ltd.");
		
		final TextView versionLine = (TextView) this.findViewById(R.id.about_version_line);
		versionLine.setText("Version " + "1.07");

		final TextView linkLine = (TextView) this.findViewById(R.id.about_link_line);
		linkLine.setText("www." + "Examplesoft".toLowerCase(Locale.US) + ".example");
		
		final Button ok = (Button) this.findViewById(R.id.bOK);
		ok.setOnClickListener(new OkButtonListener(this));
		
		final Button notice = (Button) this.findViewById(R.id.bNotice);
		notice.setOnClickListener(new NoticeButtonListener(this));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		sessionTracker.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		sessionTracker.stop();
	}
}
