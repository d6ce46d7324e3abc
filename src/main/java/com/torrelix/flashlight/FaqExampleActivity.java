package com.torrelix.flashlight;

import android.graphics.Color;

import app.lib.common.FaqSettings;

import com.torrelix.libview.FaqActivity;

/** Example of the caller's part of the library FAQ screen: it only hands over its settings. */
public class FaqExampleActivity extends FaqActivity {
	@Override
	public FaqSettings createSettings() {
		FaqSettings settings = new FaqSettings();
		settings.title = "FAQ";
		settings.questions = new String[] { "Why does the light go off when I leave?", "Why is the torch greyed out?" };
		settings.answers = new String[] { "Turn on \"keep the light on\" in the settings.",
				"Another app is using the camera, or the phone has no flash." };
		settings.animateGroups = true;
		settings.questionColor = Color.BLUE;
		settings.answerColor = Color.DKGRAY;
		return settings;
	}
}
