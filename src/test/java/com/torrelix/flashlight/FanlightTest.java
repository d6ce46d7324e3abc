/*
 * Robolectric tests cover the fan light screen and its settings screen, first through user actions
 * and then through the rules for colours, timing and the speed slider. setUp grants camera
 * permission and gives every media player a 100 ms fake duration, so horn sounds end and chain
 * quickly. It also swaps the async task executor for one that drops tasks, so the colour animation
 * only paints when a test calls paintAt. Team and effect are written to the default
 * SharedPreferences, and resumeWith pauses and resumes so the screen reads them again. Many checks
 * read package-visible fields of FanlightActivity directly: HSV arrays, effect mode,
 * slider-derived periods and layouts.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.util.ColorUtils;
import common.ui.UiUtils;

/** The fan light, what it does, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FanlightTest
{
	Application app;
	SharedPreferences defaults;

	@Before
	public void setUp()
	{
		// JUnit makes a new instance per test, so these fields are reset before each test.
		app = RuntimeEnvironment.getApplication();
		defaults = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Any data source reports a 100 ms duration and no preparation delay, so each sound
		// completes after 100 ms of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// the animation's background loop is not run: each test paints a step itself
		ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
	}

	ActivityController<FanlightActivity> start()
	{
		// Starts the screen through the action intent, which the manifest maps to
		// FanlightActivity.
		return Robolectric.buildActivity(FanlightActivity.class, new Intent("com.torrelix.flashlight.FANLIGHT")).setup();
	}

	/** Sets team and effect as the settings screen stores them, and resumes. */
	FanlightActivity resumeWith(ActivityController<FanlightActivity> c, String team, String effect)
	{
		// commit writes at once, so the resume that follows reads the new values.
		defaults.edit().putString("pref_team", team).putString("pref_effect", effect).commit();
		// Pause then resume reruns onResume, which reloads the team colours and the effect.
		return c.pause().resume().get();
	}

	/** Paints the animation step ms after its start. */
	static void paintAt(FanlightActivity a, long ms)
	{
		// Backdating startTime by ms makes the next paint compute its step from ms of elapsed
		// time, for example 250 ms into the animation.
		a.animationTask.startTime = SystemClock.elapsedRealtime() - ms;
		// Called directly on the test thread, since the task's background loop never runs with the
		// dropping executor.
		a.animationTask.onProgressUpdate(0);
	}

	static int color(FanlightActivity a, int i)
	{
		// Rebuilds the expected colour from the activity's own hue, saturation and value at index
		// i.
		return ColorUtils.hsvToColor(a.hues[i], a.saturations[i], a.values[i]);
	}

	static int bg(View v)
	{
		// Throws ClassCastException if the background is not a plain colour, which fails the test.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** Picks a value in a list preference as its dialog does. */
	static void choose(ListPreference p, String value)
	{
		// The listener must accept the value before it is stored, as the dialog stores a choice
		// only once accepted.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
		p.setValue(value);
	}

	static void idle(long ms)
	{
		// Advances the paused main looper clock by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// ---- what the screen does ------------------------------------------------------------

	@Test
	public void teamDialogOnceThenSettingsThenTeamToast()
	{
		Intent fan = new Intent("com.torrelix.flashlight.FANLIGHT");
		assertEquals(FanlightActivity.class.getName(), app.getPackageManager().resolveActivity(fan, 0).activityInfo.name);

		FanlightActivity a = start().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.butOK).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		// Request code 10 marks the settings screen opened from the first-run dialog.
		assertEquals(10, next.requestCode);
		assertEquals(FansSettingsActivity.class.getName(), next.intent.getComponent().getClassName());

		FanlightActivity later = start().get();
		// The second start shows no new dialog; it shows a toast with the default team's name
		// instead.
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("FC Barcelona", ShadowToast.getTextOfLatestToast());
		later.findViewById(R.id.butSettings).performClick();
		// The settings button opens a fresh dialog.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void settingsFillTeamsOfLeagueAndShowChoices()
	{
		FansSettingsActivity s = Robolectric.buildActivity(FansSettingsActivity.class).setup().get();
		ListPreference league = (ListPreference) s.findPreference("pref_league");
		ListPreference team = (ListPreference) s.findPreference("pref_team");
		ListPreference effect = (ListPreference) s.findPreference("pref_effect");
		// Summaries show the default league and team before anything is chosen.
		assertEquals("LaLiga (Spain)", league.getSummary());
		assertEquals("FC Barcelona", team.getSummary());

		choose(league, "NBA (USA)");
		assertEquals("NBA (USA)", league.getSummary());
		// Choosing a league refills the team list with that league's array.
		assertArrayEquals(s.getResources().getTextArray(R.array.teams_nba), team.getEntries());
		choose(team, "Chicago Bulls");
		assertEquals("Chicago Bulls", team.getSummary());
		choose(effect, "3");
		// The summary shows the entry name for the stored value "3", not the value itself.
		assertEquals("Matrix", effect.getSummary());
	}

	@Test
	public void effectsCycleEachPaintingItsLayout()
	{
		FanlightActivity a = start().get();
		// The default effect is mode 1, the split layout.
		assertEquals(1, a.effectMode);
		assertEquals(View.VISIBLE, a.findViewById(R.id.llSplit).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llMainBackground3).getVisibility());

		// One entry per click k: the layout that must be the only one visible, and how many
		// background views must be painted in colour.
		int[] shown = {R.id.llWhole, R.id.llMatrix, R.id.llLadder, R.id.llWhole, R.id.llSplit};
		int[] views = {1, 8, 6, 1, 4};
		for (int k = 0; k < 5; k++) {
			a.findViewById(R.id.butToggle).performClick();
			// Each click adds one and wraps after 4, so starting from 1 the modes are 2, 3, 4, 0,
			// 1; for example k=3 gives 5 % 5 = 0.
			int mode = (k + 2) % 5;
			assertEquals(mode, a.effectMode);
			// The new mode is stored as a string under the same key the settings screen writes.
			assertEquals(String.valueOf(mode), defaults.getString("pref_effect", null));
			for (int id : new int[] {R.id.llWhole, R.id.llSplit, R.id.llMatrix, R.id.llLadder}) {
				assertEquals(id == shown[k], a.findViewById(id).getVisibility() == View.VISIBLE);
			}
			paintAt(a, 0);
			LinearLayout[] bgs = {a.background0, a.background1, a.background2, a.background3,
					a.background4, a.background5, a.background6, a.background7};
			for (int v = 0; v < views[k]; v++) {
				assertTrue(bgs[v].getBackground() instanceof ColorDrawable);
			}
			if (mode == 2) {
				// blink: the first colour, then black
				assertEquals(color(a, 0), bg(a.background0));
				// At 250 ms blink is on an odd step of its six per 1000 ms period, so the view is
				// black.
				paintAt(a, 250);
				assertEquals(Color.BLACK, bg(a.background0));
			}
		}
	}

	@Test
	public void speedSliderByKeysAndSwipesIsKept()
	{
		ActivityController<FanlightActivity> c = start();
		FanlightActivity a = c.get();
		// Speed 0 gives a 1000 ms rotation period.
		assertEquals(1000, a.rotationPeriodMs);
		// onKeyDown returns true because the key is consumed, and the slider moves one step.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(1, a.seekBar.getProgress());
		// One slider step counts as 10 in interpolate, which maps 0 to 1000 ms and 100 to 300 ms.
		assertEquals((int) a.interpolate(10, 1000, 300), a.rotationPeriodMs);

		// a swipe up moves it one step
		long t = SystemClock.uptimeMillis();
		// The finger moves 300 px up in 50 ms, which moves the slider exactly one step.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		assertEquals(2, a.seekBar.getProgress());
		assertEquals((int) a.interpolate(20, 1000, 300), a.rotationPeriodMs);
		assertEquals((int) a.interpolate(20, 200, 35), a.flickerIntervalMs);

		// A long press jumps straight to the maximum, 10.
		a.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(10, a.seekBar.getProgress());
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(9, a.seekBar.getProgress());
		c.pause();
		// Pausing stores the progress under "gui_fanlight_seekbar_val", and a fresh start restores
		// it.
		assertEquals(9, a.settings.getInt("gui_fanlight_seekbar_val", 0));
		assertEquals(9, start().get().seekBar.getProgress());
	}

	@Test
	public void torchFlickersWhileOnOnlyWithFlash() throws Exception
	{
		// no flash: the screen says so and closes
		FanlightActivity none = start().get();
		// With no camera that has a flash, the button shows a toast and closes the screen.
		none.findViewById(R.id.butFlare).performClick();
		assertEquals("Flash is not accessible!", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		CameraManager cameras = app.getSystemService(CameraManager.class);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cameras).addCamera("0", flash);
		// Counts three torch-on events, so the torch must switch on repeatedly within the 5 s
		// wait, not just once.
		CountDownLatch on = new CountDownLatch(3);
		cameras.registerTorchCallback(new CameraManager.TorchCallback()
		{
			@Override
			public void onTorchModeChanged(String id, boolean enabled)
			{
				if (enabled) on.countDown();
			}
		}, null);

		FanlightActivity a = start().get();
		View torch = a.findViewById(R.id.butFlare);
		torch.performClick();
		assertTrue(a.flashOn);
		assertTrue(on.await(5, TimeUnit.SECONDS));
		Thread flicker = a.flashThread;
		torch.performClick();
		assertFalse(a.flashOn);
		// The second click clears flashOn; the flicker thread must stop within 5 s and leave the
		// torch off.
		flicker.join(5000);
		assertFalse(flicker.isAlive());
		assertFalse(shadowOf(cameras).getTorchMode("0"));
	}

	@Test
	public void soundChainsRandomHornsUntilStopped()
	{
		FanlightActivity a = start().get();
		ImageView sound = a.findViewById(R.id.butSound);
		// Sound starts muted, with no player and the off icon.
		assertTrue(a.soundMuted);
		assertNull(a.mediaPlayer);
		assertEquals(R.drawable.btn_fan_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertFalse(a.soundMuted);
		assertTrue(a.mediaPlayer.isPlaying());
		assertEquals(R.drawable.btn_fan_sound, shadowOf(sound.getDrawable()).getCreatedFromResId());

		Set<Integer> played = new HashSet<>();
		// Twelve waits of 150 ms, while each fake horn ends after 100 ms, so several completions
		// start new random sounds; at least two distinct resources must appear and a player must
		// always be playing.
		for (int i = 0; i < 12; i++) {
			played.add(a.soundResId);
			idle(150);
			assertTrue(a.mediaPlayer.isPlaying());
		}
		assertTrue(played.size() >= 2);

		// while sounding, the volume keys set the music volume, not the speed
		AudioManager audio = a.audioManager;
		// While sound plays, volume up raises the music stream from 5 to 6 and the slider stays at
		// 0.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(0, a.seekBar.getProgress());

		MediaPlayer last = a.mediaPlayer;
		sound.performClick();
		assertTrue(a.soundMuted);
		assertNull(a.mediaPlayer);
		assertEquals(R.drawable.btn_fan_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// Muting releases the last player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
	}

	@Test
	public void backTwiceWithinTwoAndAHalfSecondsExits()
	{
		FanlightActivity a = start().get();
		idle(3000); // the test clock starts near 0, a device's clock counts from boot
		// The first press only shows the toast and stores when it happened.
		a.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// After 3000 ms the press falls outside the 2.5 s window, so it only counts as a new first
		// press.
		idle(3000);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		// 2000 ms is within 2.5 s, so this third press exits.
		idle(2000);
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	// ---- rules ------------------------------------------------------------------------------

	@Test
	public void rules_darkColoursAreReplacedInWholeAndBlinkOnly()
	{
		ActivityController<FanlightActivity> c = start();
		float[] yellow = new float[3];
		// Hue of the expected second colour after the black one is removed, used below with a 0.01
		// tolerance.
		Color.colorToHSV(0xFFFFD100, yellow);

		// four colours, the second black: blink drops to three, shifting the later ones down
		FanlightActivity a = resumeWith(c, "Chicago Blackhawks", "2");
		assertFalse(a.hasFourthColor);
		assertTrue(a.hasThirdColor);
		assertEquals(yellow[0], a.hues[1], 0.01f);
		assertEquals(1f, a.values[2], 0.01f);
		// split keeps all four, black too
		a = resumeWith(c, "Chicago Blackhawks", "1");
		assertTrue(a.hasFourthColor);
		assertEquals(0f, a.values[1], 0.01f);
		// three colours, one black: two are left
		a = resumeWith(c, "AC Milan", "0");
		assertFalse(a.hasThirdColor);
		assertEquals(0f, a.saturations[1], 0.01f);
		assertEquals(1f, a.values[1], 0.01f);
		// two colours, the first black: low contrast, the other one first
		a = resumeWith(c, "Juventus", "0");
		assertTrue(a.hasLowContrast);
		assertEquals(1f, a.values[0], 0.01f);
		// mid-range brightness is lifted, too dark and bright ones stay
		assertEquals(0.09f, a.adjustBrightness(0.09f), 1e-4f);
		assertEquals(0.75f, a.adjustBrightness(0.5f), 1e-4f);
		assertEquals(0.95f, a.adjustBrightness(0.95f), 1e-4f);
	}

	@Test
	public void rules_segmentIndexPerMode()
	{
		ActivityController<FanlightActivity> c = start();
		// ladder: 2.5 steps per rotation period (1000 ms at speed 0)
		FanlightActivity a = resumeWith(c, "FC Barcelona", "4");
		paintAt(a, 500);
		assertEquals(color(a, 1), bg(a.background0));
		assertEquals(color(a, 3), bg(a.background2));
		assertEquals(color(a, 1), bg(a.background4));
		// blink: six steps per period, colour k on step 2k, black between
		a = resumeWith(c, "FC Barcelona", "2");
		// Blink: six steps per 1000 ms is about 166.7 ms each; 420 ms is step 2, so colour 1; 1100
		// ms is step 6, so colour 3; 1250 ms is step 7, so black.
		paintAt(a, 420);
		assertEquals(color(a, 1), bg(a.background0));
		paintAt(a, 1100);
		assertEquals(color(a, 3), bg(a.background0));
		paintAt(a, 1250);
		assertEquals(Color.BLACK, bg(a.background0));
		// low contrast blinks the one usable colour only
		a = resumeWith(c, "Juventus", "2");
		paintAt(a, 420);
		assertEquals(color(a, 0), bg(a.background0));
	}

	@Test
	public void rules_sliderMapsToPeriodAndFlicker()
	{
		FanlightActivity a = start().get();
		// Each triple is progress, period, flicker; at 5 the halfway point gives 1000 - 350 = 650
		// and 200 - 82.5 = 117.5, cast down to 117.
		int[][] expected = {{0, 1000, 200}, {5, 650, 117}, {10, 300, 35}};
		for (int[] e : expected) {
			a.applyProgress(e[0]);
			assertEquals(e[1], a.rotationPeriodMs);
			assertEquals(e[2], a.flickerIntervalMs);
		}
		// Inputs are clamped to the range: 150 gives the end value, and -5 gives the start value.
		assertEquals(300f, a.interpolate(150, 1000, 300), 0f);
		assertEquals(1000f, a.interpolate(-5, 1000, 300), 0f);
		a.seekBar.setVisibility(View.INVISIBLE);
		// While the slider is hidden, adjustProgress returns false and changes nothing.
		assertFalse(a.adjustProgress(1));
		a.seekBar.setVisibility(View.VISIBLE);
		// Still returns true when the result is clamped at 0.
		assertTrue(a.adjustProgress(-3));
		assertEquals(0, a.seekBar.getProgress());
	}

	@Test
	public void rules_everyLeagueHasItsTeamsAndEveryTeamItsColours()
	{
		FansSettingsActivity s = Robolectric.buildActivity(FansSettingsActivity.class).setup().get();
		ListPreference team = (ListPreference) s.findPreference("pref_team");
		CharSequence[] national = s.getResources().getTextArray(R.array.teams_national);
		// A known team parses to a non-zero first colour, which serves as the marker that colours
		// were found.
		assertNotEquals(0, UiUtils.parseTeamColors(s, "FC Barcelona")[0]);
		for (CharSequence league : s.getResources().getTextArray(R.array.fans_leagues)) {
			// Refills the team list for this league; only "National Teams" must get exactly the
			// national array.
			s.updateTeamList(league.toString());
			assertEquals(league.equals("National Teams"), java.util.Arrays.equals(national, team.getEntries()));
			for (CharSequence name : team.getEntries()) {
				// The team name is the failure message, so a team with no colour data is named in
				// the failure.
				assertNotEquals(name.toString(), 0, UiUtils.parseTeamColors(s, name.toString())[0]);
			}
		}
	}
}
