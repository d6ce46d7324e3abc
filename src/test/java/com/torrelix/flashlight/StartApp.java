/*
 * Fakes a phone with phoneWithFlash, then builds AmazingFlashlightActivity and lets the main
 * looper run pending work. It draws the decor view into a bitmap, saves it as a PNG, and prints
 * the visible leaf controls and the options menu titles. The phone setup comes before
 * buildActivity, so the permission, the camera and the sticky battery broadcast are in place when
 * the activity is created.
 */
package com.torrelix.flashlight;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app in its host as the launcher would (see README): Robolectric creates, starts and
 * resumes AmazingFlashlightActivity, writes a PNG of the screen and prints its visible controls.
 * Not a test of its own: its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		phoneWithFlash();
		AmazingFlashlightActivity activity = Robolectric.buildActivity(AmazingFlashlightActivity.class).setup().get();
		// Runs posted work so deferred view updates land before drawing.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view, and createBitmap throws if either side is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screen.png system property chooses the output path.
		String file = System.getProperty("screen.png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
		printControls(root, "");
		// optionsMenu is read from the activity after setup, so the menu must have been created by
		// then.
		for (int i = 0; i < activity.optionsMenu.size(); i++) {
			System.out.println("menu: " + activity.optionsMenu.getItem(i).getTitle());
		}
	}

	/** The phone the app runs on: camera permission granted, a back camera with a flash, a battery status. */
	static void phoneWithFlash() {
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		Shadows.shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		Shadows.shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		// A sticky broadcast reaches any later registration for ACTION_BATTERY_CHANGED at once.
		// The values give 80 of 100, which is 80 %, 4100 mV, and 290 tenths of a degree, which is
		// 29.0 C.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 290).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	private static void printControls(View view, String indent) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Prints only views with an id and no children. A group with children is shown through its
		// children, and an empty group with an id is printed itself.
		if (view.getId() != View.NO_ID && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
			String name = view.getResources().getResourceEntryName(view.getId());
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + name + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed on unchanged, so the listing stays flat.
				printControls(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
