/*
 * Stand-in for the BubbleSeekBar library (not served by Maven Central): a plain SeekBar, 0..10
 * unless android:max says otherwise, that reports to an OnProgressChangedListenerAdapter:
 * onProgressChanged on every progress set (by the user or by code), getProgressOnFinally once the
 * value is final (the user lets go, or code set it).
 */
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

	/** The progress listener: onProgressChanged on a change, getProgressOnFinally once it is final. */
	public static abstract class OnProgressChangedListenerAdapter {
		public abstract void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser);

		public abstract void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser);
	}

	/** Gives the section texts; the stand-in draws none. */
	public interface CustomSectionTextArray {
	}

	private OnProgressChangedListenerAdapter listener;
	private CustomSectionTextArray sectionTexts;
	/** True while setProgress reports by itself. */
	private boolean settingProgress;

	public BubbleSeekBar(Context context) {
		this(context, null);
	}

	public BubbleSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "max") == null)
			setMax(10);
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null && !settingProgress)
					listener.onProgressChanged(BubbleSeekBar.this, progress, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (listener != null)
					listener.getProgressOnFinally(BubbleSeekBar.this, getProgress(), getProgress(), true);
			}
		});
	}

	public void setOnProgressChangedListener(OnProgressChangedListenerAdapter listener) {
		this.listener = listener;
	}

	public void setCustomSectionTextArray(CustomSectionTextArray sectionTexts) {
		this.sectionTexts = sectionTexts;
	}

	/**
	 * Sets the progress and reports it to the listener (onProgressChanged, then
	 * getProgressOnFinally), as the library does.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		settingProgress = true;
		super.setProgress(progress);
		settingProgress = false;
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), getProgress(), false);
			listener.getProgressOnFinally(this, getProgress(), getProgress(), false);
		}
	}

	public void setProgress(float progress) {
		setProgress(Math.round(progress));
	}
}
