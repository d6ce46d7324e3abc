/*
 * Robolectric tests that open ScreenlightActivity with an effect number in the intent and drive it
 * through button clicks, volume keys, swipes and the seek bar. They check background colours, view
 * visibility, the torch, the pulse period and stored preferences. start launches an activity and
 * keeps its controller, and end tears it down after each test or earlier when a test restarts the
 * activity. withFlash adds a camera with an LED and has to run before start for that launch to see
 * it. frame moves the main looper clock to a chosen moment of the activity's animation.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.torrelix.flashlight.ScreenlightActivity.ScreenlightEffect;

/** The screen light effects, each opened with the intent MainActivity.launchFeature sends. */
@RunWith(RobolectricTestRunner.class)
public class ScreenlightTest {

	private ActivityController<ScreenlightActivity> controller;
	private final Application app = RuntimeEnvironment.getApplication();

	/** A back camera with a flash LED, camera permission granted. */
	private void withFlash() {
		// Camera id "0" reports a flash and a back-facing lens, and torch() reads the torch mode
		// of this same id.
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/**
	 * setup() runs create, start and resume. The effect numbers used below are 0 white bulb, 1
	 * full white bulb, 2 colour bulb, 3 colour transition, 4 lighthouse, 5 disco and 6 emergency.
	 */
	private ScreenlightActivity start(int effect) {
		Intent intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
		intent.putExtra(ScreenlightEffect.EXTRA_EFFECT, effect);
		controller = Robolectric.buildActivity(ScreenlightActivity.class, intent).setup();
		return controller.get();
	}

	/** Pausing cancels the animation task and the strobe thread. */
	@After
	public void end() {
		// The null check lets end run twice: a test may call it directly, and the @After call then
		// finds null and does nothing.
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}

	private static int color(View v) {
		// The cast fails unless the activity paints the view with a plain ColorDrawable.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static void click(ScreenlightActivity a, int id) {
		// performClick returns true only when a click listener ran, so this also asserts that the
		// button has a handler.
		assertTrue(a.findViewById(id).performClick());
	}

	/** Runs the animation frame ms after the task started: clock there, the worker publishes. */
	private static void frame(ScreenlightActivity a, long ms) throws InterruptedException {
		// Advances the main looper clock from now to startTime + ms. For example, with startTime
		// 1000 and the clock at 1050, frame(a, 417) idles 367 ms, so each call within a test
		// targets a later moment than the one before.
		ShadowLooper.idleMainLooper(a.progressTask.startTime + ms - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (main.isIdle() && System.nanoTime() < deadline) Thread.sleep(5);
		// Runs the posted message so the view update is applied before the caller asserts.
		main.idle();
	}

	private boolean torch() {
		return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
	}

	@Test
	public void whiteBulb_barTemperatureMinMaxAndTorch() {
		withFlash();
		ScreenlightActivity a = start(0);
		View bg = a.findViewById(R.id.llMainBackground);
		TextView label = a.findViewById(R.id.tvSeekBar);
		// Before any button the background is black, and the label shows the 4100 K starting
		// temperature.
		assertEquals(Color.BLACK, color(bg));
		assertEquals("4100\u00b0K", label.getText().toString());

		click(a, R.id.butMax);
		assertEquals(100, a.seekBar.getProgress());
		assertEquals(Color.WHITE, color(bg));
		click(a, R.id.butAux1);	// 3000 K: warm tint
		assertEquals("3000\u00b0K", label.getText().toString());
		assertTrue(Color.red(color(bg)) > Color.blue(color(bg)));
		// The temperature cycle is 4100, 3000, 2500, 5000, 6000 and back to 4100, so this click
		// gives 2500 and the next one 5000.
		click(a, R.id.butAux1);
		click(a, R.id.butAux1);	// 5000 K: cool tint
		assertEquals("5000\u00b0K", label.getText().toString());
		assertTrue(Color.blue(color(bg)) > Color.red(color(bg)));
		click(a, R.id.butMin);
		assertEquals(0, a.seekBar.getProgress());
		assertEquals(Color.BLACK, color(bg));

		click(a, R.id.butMain);
		assertTrue(torch());
		click(a, R.id.butMain);
		assertFalse(torch());
	}

	@Test
	public void whiteBulbFull_startsAtFullAndHasNoTemperatureButton() {
		ScreenlightActivity a = start(1);
		assertEquals(100, a.seekBar.getProgress());
		assertEquals(Color.WHITE, color(a.findViewById(R.id.llMainBackground)));
		assertEquals(View.GONE, a.findViewById(R.id.butAux1).getVisibility());
		// no LED: the torch button is gone as well
		assertEquals(View.GONE, a.findViewById(R.id.butMain).getVisibility());
		// Pause, stop and destroy run first, so anything saved on those steps is in place before
		// the check.
		end();	// its level is never stored, the white bulb keeps its own
		assertFalse(a.preferences.contains("gui_whitebulb_seekbar_val"));
	}

	@Test
	public void colorBulb_barPicksHue() {
		ScreenlightActivity a = start(2);
		View bg = a.findViewById(R.id.llMainBackground);
		assertEquals(Color.RED, color(bg));
		a.seekBar.setProgress(50);
		// The hue is spread over the bar: 50 of 100 gives 180 degrees, which is pure cyan, and 0
		// gives red.
		assertEquals(Color.CYAN, color(bg));
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgBackgroundLeftLamp).getVisibility());
	}

	@Test
	public void colorTransition_wheelTrafficLightsAndSpeed() throws Exception {
		ScreenlightActivity a = start(3);
		View bg = a.findViewById(R.id.llMainBackground);
		ImageView traffic = a.findViewById(R.id.imgTraffic);
		ImageView light = a.findViewById(R.id.imgLight);
		assertEquals(3000, a.pulsePeriod);

		click(a, R.id.butMain);	// colour wheel: hue follows the time
		// Frames 100 ms and 1100 ms into the animation are a second apart, so the hue must have
		// moved between them.
		frame(a, 100);
		int first = color(bg);
		frame(a, 1100);
		assertNotEquals(first, color(bg));
		assertEquals(View.INVISIBLE, traffic.getVisibility());

		click(a, R.id.butAux1);	// blue traffic light
		// Later frame times keep the clock moving forward, because frame cannot go back.
		frame(a, 1600);
		assertEquals(View.VISIBLE, traffic.getVisibility());
		assertEquals(R.drawable.ic_scr_light_blue, shadowOf(light.getDrawable()).getCreatedFromResId());
		click(a, R.id.butAux4);	// yellow
		frame(a, 2100);
		assertEquals(R.drawable.ic_scr_light_yellow, shadowOf(light.getDrawable()).getCreatedFromResId());

		click(a, R.id.butMax);
		// Max gives the shortest period of this effect, 500 ms, against 3000 at the start.
		assertEquals(500, a.pulsePeriod);
	}

	@Test
	public void lighthouse_pulsesAtBarPeriod() throws Exception {
		ScreenlightActivity a = start(4);
		View bg = a.findViewById(R.id.llMainBackground);
		assertEquals(5000, a.pulsePeriod);
		// The expected values fit red = 255 * sin(2 * pi * t / period). 417 of 5000 ms is about 30
		// degrees, and sin 30 = 0.5 gives about 128, with the tolerance of 2 covering rounding of
		// 416.67 ms.
		frame(a, 417);	// a twelfth of the period: half bright
		assertEquals(128, Color.red(color(bg)), 2);
		frame(a, 1250);	// a quarter: the crest
		assertEquals(255, Color.red(color(bg)));
		frame(a, 2500);	// half: dark
		assertEquals(0, Color.red(color(bg)));
		click(a, R.id.butMax);
		assertEquals(500, a.pulsePeriod);
	}

	@Test
	public void emergency_fivePatternsOnBothHalves() throws Exception {
		ScreenlightActivity a = start(6);
		View top = a.findViewById(R.id.llMainBackground);
		View bottom = a.findViewById(R.id.llMainBackground2);
		// The default period is 1600 ms, and Max shortens it to 300, the same ends that
		// interpolateLevel is checked with below.
		assertEquals(1600, a.pulsePeriod);
		int[] buttons = {R.id.butMain, R.id.butAux1, R.id.butAux2, R.id.butAux3, R.id.butAux4};
		for (int i = 0; i < 5; i++) {
			click(a, buttons[i]);
			// Button index i selects pattern i + 1.
			assertEquals(i + 1, a.emergencyMode);
			// Samples are taken 200 ms apart at times that rise across iterations. At least one
			// half must change colour between the two samples.
			frame(a, 400 * i + 200);
			int t = color(top), b = color(bottom);
			frame(a, 400 * i + 400);
			assertTrue("pattern " + (i + 1), t != color(top) || b != color(bottom));
		}
		click(a, R.id.butMax);
		assertEquals(300, a.pulsePeriod);
	}

	@Test
	public void disco_pulsesLedOrClosesWithoutFlash() throws Exception {
		ScreenlightActivity a = start(5);	// no camera
		// Without a camera the activity shows this toast and finishes itself.
		assertEquals("Flash is not accessible!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// The first activity is torn down before the flash is added, so the second launch starts
		// fresh.
		end();

		withFlash();
		a = start(5);
		assertFalse(a.isFinishing());
		assertEquals(200, a.pulsePeriod);
		// The torch is switched off the main looper, so the loop polls real time for up to three
		// seconds. seenOff counts only after seenOn, so the torch has to go on and then off.
		long deadline = System.nanoTime() + 3_000_000_000L;
		boolean seenOn = false, seenOff = false;
		while (!(seenOn && seenOff) && System.nanoTime() < deadline) {
			if (torch()) seenOn = true; else if (seenOn) seenOff = true;
			Thread.sleep(5);
		}
		assertTrue(seenOn && seenOff);
		end();
		// Destroying the activity has to leave the torch off.
		assertFalse(torch());
	}

	@Test
	public void common_volumeKeysSwipeBackAndStoredBar() {
		ScreenlightActivity a = start(4);
		SeekBar bar = a.seekBar;
		// Each short volume press moves the bar by 10, and a long press jumps to 100 or to 0.
		key(a, KeyEvent.KEYCODE_VOLUME_UP, false);
		key(a, KeyEvent.KEYCODE_VOLUME_UP, false);
		assertEquals(20, bar.getProgress());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, false);
		assertEquals(10, bar.getProgress());
		key(a, KeyEvent.KEYCODE_VOLUME_UP, true);
		assertEquals(100, bar.getProgress());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN, true);
		assertEquals(0, bar.getProgress());

		// A negative dy moves the finger up and raises the level, and a positive dy lowers it.
		swipe(a, -40);	// up
		int up = bar.getProgress();
		assertTrue(up > 0);
		swipe(a, 20);	// down
		assertTrue(bar.getProgress() < up);

		bar.setProgress(70);
		click(a, R.id.butBack);
		assertTrue(a.isFinishing());
		end();
		a = start(4);
		// The level set before Back is restored on the next launch, and it is read from the
		// lighthouse key.
		assertEquals(70, a.seekBar.getProgress());
		assertEquals(70, a.preferences.getInt("gui_lighthouse_seekbar_val", 0));
	}

	private static void key(ScreenlightActivity a, int code, boolean longPress) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
		a.dispatchKeyEvent(down);
		// The repeat 600 ms after the down event, flagged FLAG_LONG_PRESS, is what makes a long
		// press. changeAction keeps the key code and the down time for the up event.
		if (longPress) a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		a.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
	}

	private static void swipe(ScreenlightActivity a, float dy) {
		long t = SystemClock.uptimeMillis();
		// All three events share downTime t, so the activity sees one gesture moved by dy over 40
		// ms.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100 + dy, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100 + dy, 0));
	}

	@Test
	public void rules_interpolateLevelTemperatureCycleAndModePerButton() {
		ScreenlightActivity a = start(6);
		assertEquals(1, a.emergencyMode);	// emergency always starts with the US police pattern
		// interpolateLevel maps 0..100 linearly between its two ends and clamps outside that
		// range. For example, 50 gives 1600 + (300 - 1600) * 0.5 = 950, while -5 and 150 give the
		// ends.
		assertEquals(1600f, a.interpolateLevel(0, 1600f, 300f), 0.01f);
		assertEquals(950f, a.interpolateLevel(50, 1600f, 300f), 0.01f);
		assertEquals(300f, a.interpolateLevel(100, 1600f, 300f), 0.01f);
		assertEquals(1600f, a.interpolateLevel(-5, 1600f, 300f), 0.01f);
		assertEquals(300f, a.interpolateLevel(150, 1600f, 300f), 0.01f);
		// The third button selects pattern 3 and stores it straight away.
		click(a, R.id.butAux2);
		assertEquals(3, a.preferences.getInt("gui_screen_emergency_val", 0));
		end();

		a = start(3);
		int[] buttons = {R.id.butMain, R.id.butAux1, R.id.butAux2, R.id.butAux3, R.id.butAux4};
		for (int i = 0; i < 5; i++) {
			click(a, buttons[i]);
			assertEquals(i + 1, a.colorTransMode);
			assertEquals(i + 1, a.preferences.getInt("gui_screen_colortrans_val", 0));
		}
		end();

		withFlash();
		a = start(0);
		TextView label = a.findViewById(R.id.tvSeekBar);
		// Five clicks run through the whole cycle and end back on 4100 K, which is mode 0.
		for (String k : new String[] {"3000", "2500", "5000", "6000", "4100"}) {
			click(a, R.id.butAux1);
			assertEquals(k + "\u00b0K", label.getText().toString());
		}
		assertEquals(0, a.colorTempMode);
	}
}
