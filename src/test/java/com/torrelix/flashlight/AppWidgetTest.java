/*
 * Robolectric tests drive the AppWidget receiver as the system would: widgets are created through
 * the shadow widget manager, the drawn button is clicked, and the app's own actions are broadcast.
 * AppWidget.flashState is static and outlives a single test, so setUp resets it to 0 before each
 * one. A flash is faked by adding camera "0" with FLASH_INFO_AVAILABLE to the shadow
 * CameraManager; tests that skip this check that a toggle changes nothing. Each check reads the
 * drawable resource the widget button was last drawn with, so the receiver must push new views to
 * every widget id.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widget as the system drives it: updates, taps and the app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {
	/**
	 * JUnit builds a new instance per test, so these are fetched fresh each time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final CameraManager cameras = app.getSystemService(CameraManager.class);
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		// Clears the static torch state left by an earlier test.
		AppWidget.flashState = 0;
		// Wraps the widget manager in its shadow, which can create widgets and return the views
		// drawn for them.
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private void addFlashCamera() {
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		// Without this key set to true the app treats the camera as having no usable torch.
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameras).addCamera("0", flash);
	}

	private int icon(int widgetId) {
		ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.butWidget);
		// getCreatedFromResId names the drawable resource the ImageView was given, which tells the
		// on and off icons apart.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(app, AppWidget.class).setAction(action));
		// Broadcasts are delivered on the main looper, so it is idled before the receiver's
		// effects are checked.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void updateDrawsOffIconAndTapToggles() {
		addFlashCamera();
		// Creating two widgets makes the receiver draw both ids, so both show the off icon.
		int[] ids = widgets.createWidgets(AppWidget.class, R.layout.w_framework, 2);
		assertEquals(R.drawable.ic_widget_off, icon(ids[0]));
		assertEquals(R.drawable.ic_widget_off, icon(ids[1]));
		// the tap's broadcast reaches the receiver through the manifest
		widgets.getViewFor(ids[1]).findViewById(R.id.butWidget).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		// A tap on the second widget redrew the first too, so the update covers every id.
		assertEquals(R.drawable.ic_widget_on, icon(ids[0]));
	}

	@Test
	public void toggleSwitchesTorchAndIcon() {
		addFlashCamera();
		int id = widgets.createWidget(AppWidget.class, R.layout.w_framework);
		send("com.torrelix.flashlight.TOGGLE");
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.ic_widget_on, icon(id));
		send("com.torrelix.flashlight.TOGGLE");
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.ic_widget_off, icon(id));
	}

	@Test
	public void toggleWithoutTorchKeepsIconOff() {
		int id = widgets.createWidget(AppWidget.class, R.layout.w_framework);
		send("com.torrelix.flashlight.TOGGLE");
		// With no flash camera the toggle leaves the state at 0 and the icon off.
		assertEquals(0, AppWidget.flashState);
		assertEquals(R.drawable.ic_widget_off, icon(id));
	}

	@Test
	public void clearTurnsOffAndTurnOnMarksOn() {
		addFlashCamera();
		int id = widgets.createWidget(AppWidget.class, R.layout.w_framework);
		send("com.torrelix.flashlight.TOGGLE");
		send("com.torrelix.flashlight.CLEAR");
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.ic_widget_off, icon(id));
		// the main screen lit the torch itself on leaving, then tells the widget
		new app.util.TorchController(app).turnOn();
		send("com.torrelix.flashlight.TURNON");
		assertEquals(R.drawable.ic_widget_on, icon(id));
		send("com.torrelix.flashlight.TOGGLE");
		assertFalse(shadowOf(cameras).getTorchMode("0"));
	}

	@Test
	public void removingLastWidgetTurnsOff() {
		addFlashCamera();
		int id = widgets.createWidget(AppWidget.class, R.layout.w_framework);
		send("com.torrelix.flashlight.TOGGLE");
		// The deletion broadcast is handed to a new receiver instance directly, with the removed
		// id as extra.
		new AppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.ic_widget_off, icon(id));
	}

	@Test
	public void otherScreensTurnWidgetTorchOffOrRefresh() {
		addFlashCamera();
		// The main screen needs camera permission to open the camera, which makes it take the
		// torch from the widget.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		int id = widgets.createWidget(AppWidget.class, R.layout.w_framework);
		send("com.torrelix.flashlight.TOGGLE");
		// Starting the main screen switches off the torch lit by the widget and redraws the icon
		// as off.
		Robolectric.buildActivity(AmazingFlashlightActivity.class).setup();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.ic_widget_off, icon(id));
		send("com.torrelix.flashlight.TOGGLE");
		ActivityController<NightVisionActivity> night = Robolectric.buildActivity(NightVisionActivity.class,
				new Intent("com.torrelix.flashlight.NIGHTVISION")).setup();
		// The night vision screen leaves the widget state at 0 and the icon off.
		assertEquals(0, AppWidget.flashState);
		assertEquals(R.drawable.ic_widget_off, icon(id));
		night.pause().stop().destroy();	// lets go of the camera
		// the screen light only redraws: a widget placed but not drawn yet gets the current icon
		send("com.torrelix.flashlight.TOGGLE");
		// Binds a second id without drawing it, so its only icon comes from the screen light's
		// redraw.
		widgets.bindAppWidgetId(id + 1, new ComponentName(app, AppWidget.class));
		Robolectric.buildActivity(ScreenlightActivity.class, new Intent("com.torrelix.flashlight.SCREENLIGHT")).setup();
		assertEquals(R.drawable.ic_widget_on, icon(id + 1));
	}
}
