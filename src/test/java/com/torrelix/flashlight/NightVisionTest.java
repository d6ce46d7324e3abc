/*
 * Drives NightVisionActivity under Robolectric with a shadow camera set up by camera(), feeds it
 * hand-built NV21 frames through the preview callback and reads back what the preview view draws.
 * The tests cover the mono and colour filter paths, the sensitivity slider and volume keys, the
 * torch button, snapshot save and share, a missing camera, the double back press and the prefs
 * rules behind filter codes. CameraController.camera, NightVisionActivity.torch and
 * NightVisionActivity.prefs are reached statically, so a test must call start() (or camera() and
 * build the activity) before using the helpers. releaseCamera runs after each test to release the
 * camera and empty the shadow camera list.
 */
package com.torrelix.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.camera.CameraController;
import app.flashlight.EffectPreviewView;
import app.util.LutCache;

/** The night-vision screen, opened with the intent MainActivity.launchFeature sends, on Robolectric's old-API camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightVisionTest {

	/**
	 * Preview size in pixels; frame() builds NV21 buffers of W*H*3/2 bytes, so 64x48 gives 4608
	 * bytes.
	 */
	private static final int W = 64, H = 48;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept by start() so tests can pause and resume the same activity.
	 */
	private ActivityController<NightVisionActivity> controller;

	/** One back camera with a 64x48 preview; its flash can stay lit (torch) when flash is set. */
	private void camera(boolean flash) {
		// Clearing first leaves exactly one camera, id 0, whatever earlier calls added.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera c = Camera.open(0);
		Camera.Parameters p = c.getParameters();	// the shadow hands this object to every later open
		p.setPreviewSize(W, H);
		p.set("focus-mode", "fixed");		// no auto focus to cancel (150 ms wait) on each LED switch
		if (flash)
			p.set("flash-mode-values", "off,torch");
		else
			p.remove("flash-mode-values");
		// Released so the activity's own open of camera 0 succeeds and reads back the parameters
		// set here.
		c.release();
	}

	private NightVisionActivity start(boolean flash) {
		camera(flash);
		// setup() runs create, start and resume, so the camera is open and previewing when this
		// returns.
		controller = Robolectric.buildActivity(NightVisionActivity.class, new Intent("com.torrelix.flashlight.NIGHTVISION")).setup();
		return controller.get();
	}

	@After
	public void releaseCamera() {
		// Runs after every test, failed ones included, so a camera opened by one test does not
		// carry into the next.
		new CameraController().release();
		ShadowCamera.clearCameraInfo();
	}

	/** NV21: luma rises left to right, chroma changes across and down. */
	private static byte[] frame(int lumaBase) {
		// NV21 holds a full W*H luma plane followed by interleaved chroma at half resolution,
		// W*H/2 bytes, hence the 3/2 factor.
		byte[] d = new byte[W * H * 3 / 2];
		for (int i = 0; i < W * H; i++)
			d[i] = (byte) (lumaBase + (i % W) * 3);
		for (int i = W * H; i < d.length; i++)
			d[i] = (byte) (i % 2 == 0 ? 60 + (i % W) * 2 : 200 - (i - W * H) / W * 4);
		return d;
	}

	/** Feeds a preview frame through the camera, draws the preview view, returns the picture Save takes. */
	private static Bitmap shot(int lumaBase) {
		// A frame that is delivered but not drawn is not enough for Save, as saveAndShareSnapshot
		// shows, so both steps run here.
		shadowOf(CameraController.camera).invokePreviewCallback(frame(lumaBase));
		// The canvas is only a throwaway W x H target; the bitmap returned is the view's own.
		NightVisionActivity.torch.previewView.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
		return NightVisionActivity.torch.previewView.getBitmap();
	}

	private static String text(NightVisionActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(NightVisionActivity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void pick(NightVisionActivity a, int position) {
		ListView list = a.findViewById(R.id.listColorFilters);
		// performItemClick with a real row runs the list's item click listener as a tap would; the
		// id passed is the position.
		list.performItemClick(a.filterAdapter.getView(position, null, list), position, position);
	}

	/** Stores key, value pairs in the screen's prefs. */
	private static void put(Object... kv) {
		for (int i = 0; i < kv.length; i += 2)
			NightVisionActivity.prefs.editor.putInt((String) kv[i], (Integer) kv[i + 1]);
		// Committed at once so the screen's getters see the new values in the same test.
		NightVisionActivity.prefs.editor.commit();
	}

	private static int resId(android.graphics.drawable.Drawable d) {
		// Robolectric records the resource id a drawable was created from, so icons and
		// backgrounds are compared by id.
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void previewFrameIsDrawnWithFilterAndGain() {
		NightVisionActivity a = start(false);
		EffectPreviewView view = NightVisionActivity.torch.previewView;
		assertSame(a.findViewById(R.id.flNightVision), view.getParent());
		assertTrue(shadowOf(CameraController.camera).isPreviewing());
		// Desert is the filter shown on a fresh start.
		assertEquals("Desert", text(a, R.id.textInformationLine));

		Bitmap b = shot(20);
		int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		assertTrue(Color.red(px) > 0);
		assertEquals(Color.red(px), Color.green(px));
		// Red 100 gives blue 100 - 25 = 75.
		assertEquals(Color.red(px) - (Color.red(px) >> 2), Color.blue(px));	// Desert: 75% blue

		// a dark scene raises the gain after the first two frames, so the picture brightens
		for (int i = 0; i < 4; i++)
			shot(20);
		assertTrue(view.gain > 1f);
		assertTrue(Color.red(shot(20).getPixel(b.getWidth() / 2, b.getHeight() / 2)) > Color.red(px));
	}

	@Test
	public void monoButtonCyclesMonoFiltersAndClosesList() {
		NightVisionActivity a = start(false);
		View list = a.findViewById(R.id.listColorFilters);
		// Starting from Desert, each mono press moves to the next mono filter, so six presses
		// visit all five and wrap back to B&W.
		for (String name : new String[] {"B&W", "Chlorophyll", "Sepia", "Full Moon", "Desert", "B&W"}) {
			// The colour list is opened first to show that a mono press also hides it.
			click(a, R.id.butItemBarColor);
			assertEquals(View.VISIBLE, list.getVisibility());
			click(a, R.id.butItemBarMono);
			assertEquals(name, text(a, R.id.textInformationLine));
			assertEquals(View.GONE, list.getVisibility());
		}
		// Mode 1 is mono; by this test and filterCodeRanges the levels run B&W 2, Chlorophyll 3,
		// and above 5 wrap to 1, Desert.
		assertEquals(1, NightVisionActivity.torch.previewView.modeType);
		assertEquals(2, NightVisionActivity.torch.previewView.effectLevel);
	}

	@Test
	public void colourListPicksLookupTableFilter() {
		NightVisionActivity a = start(false);
		ListView list = a.findViewById(R.id.listColorFilters);
		assertEquals(View.GONE, list.getVisibility());
		click(a, R.id.butItemBarColor);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgCloseFilters).getVisibility());

		String[] names = a.getResources().getStringArray(R.array.filter_name);
		int[] codes = a.getResources().getIntArray(R.array.filter_code);
		TypedArray icons = a.getResources().obtainTypedArray(R.array.filter_drawable);
		assertEquals(names.length, a.filterAdapter.getCount());
		// The last entry is used because its code is at least 4, the range that has lookup tables.
		int pos = codes.length - 1;
		assertTrue(codes[pos] >= 4);
		View row = a.filterAdapter.getView(pos, null, list);
		assertEquals(names[pos], ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(icons.getResourceId(pos, 0), resId(((ImageView) row.findViewById(R.id.iconic)).getDrawable()));
		// An unselected row has a white title; after the pick below the title turns yellow and the
		// row gets the selected background.
		assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		icons.recycle();

		pick(a, pos);
		assertEquals(names[pos], text(a, R.id.textInformationLine));
		EffectPreviewView view = NightVisionActivity.torch.previewView;
		assertEquals(2, view.modeType);
		assertEquals(codes[pos], view.effectLevel);
		// The view holds the cached table array itself, hence assertSame.
		assertSame(LutCache.getTables(codes[pos])[0], view.lutRed);
		// The row is built again so it reflects the new selection.
		row = a.filterAdapter.getView(pos, null, list);
		assertEquals(Color.rgb(255, 214, 0), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
		assertEquals(R.drawable.list_filter_selected_bg, resId(row.getBackground()));

		click(a, R.id.imgCloseFilters);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void sensitivitySliderAndVolumeKeys() {
		NightVisionActivity a = start(false);
		View bar = a.findViewById(R.id.sbrSensitivity);
		assertEquals("30%", text(a, R.id.textSensitivityLine));
		EffectPreviewView probe = new EffectPreviewView(a);
		// A separate view converts the percentage, so the check holds whatever formula
		// setSensitivity uses.
		probe.setSensitivity(30);
		assertEquals(probe.sensitivity, NightVisionActivity.torch.previewView.sensitivity, 0f);

		// drag to the top and let go: 100, shown, passed on and stored
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
		// The release is at y = 0, the top of the bar, which the test expects to read as 100.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 0, 0));
		assertEquals("100%", text(a, R.id.textSensitivityLine));
		assertEquals(100, NightVisionActivity.prefs.getInt("gui_nv_sensitivity", 0));
		probe.setSensitivity(100);
		assertEquals(probe.sensitivity, NightVisionActivity.torch.previewView.sensitivity, 0f);

		// volume keys step by 10 and stay within 0..100
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("100%", text(a, R.id.textSensitivityLine));
		// Twelve steps of 10 from 100 would reach -20, so reading 0% shows the lower limit.
		for (int i = 0; i < 12; i++)
			a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("0%", text(a, R.id.textSensitivityLine));
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("10%", text(a, R.id.textSensitivityLine));
		controller.pause().resume();	// the keys' value is kept, as a drag's is
		assertEquals("10%", text(a, R.id.textSensitivityLine));
	}

	@Test
	public void lightButtonDrivesTorchOrHidesWithoutFlash() {
		NightVisionActivity a = start(true);
		ImageView light = a.findViewById(R.id.butItemBarLight);
		assertEquals(View.VISIBLE, light.getVisibility());
		light.performClick();
		// Flash mode is read back from the camera parameters, so the click must reach the camera
		// itself.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraController.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_ibar_light_on, resId(light.getDrawable()));
		light.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraController.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_ibar_light_off, resId(light.getDrawable()));

		// back from a pause on a camera without flash: the button is gone
		controller.pause();
		// Between pause and resume the camera loses its flash modes, and resume must notice this.
		camera(false);
		controller.resume();
		// INVISIBLE, unlike GONE, keeps the button's space in the bar.
		assertEquals(View.INVISIBLE, light.getVisibility());
		assertFalse(light.isEnabled());
	}

	@Test
	public void saveAndShareSnapshot() {
		NightVisionActivity a = start(false);
		shadowOf(CameraController.camera).invokePreviewCallback(frame(60));	// a frame, not drawn yet
		click(a, R.id.butItemBarSave);
		// Without the permission the first Save only asks for storage write access.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(a, R.id.butItemBarSave);
		// With permission granted and storage mounted, the one thing missing is a drawn picture,
		// so Save reports a capture failure.
		assertEquals("Save Error: failed to capture picture!", ShadowToast.getTextOfLatestToast());
		shot(60);
		click(a, R.id.butItemBarSave);
		assertEquals("Picture Saved \u2192 Gallery", ShadowToast.getTextOfLatestToast());
		// Pictures land in an AmazingFlashlight folder under external storage as one non-empty
		// file named AF_ with a .jpg suffix.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "AmazingFlashlight").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("AF_.+\\.jpg") && saved[0].length() > 0);
		ImageView thumb = a.findViewById(R.id.imgSnapShot);
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertNotNull(thumb.getDrawable());

		click(a, R.id.butItemBarShare);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared Uri uses the app's provider authority, and its last segment carries the saved
		// file's AF_ name.
		assertEquals("com.torrelix.flashlight.extimg.provider", uri.getAuthority());
		assertTrue(uri.getLastPathSegment().startsWith("AF_"));
	}

	@Test
	public void noCameraClosesAndBackTwiceExits() {
		camera(false);
		// Clearing after camera() leaves no camera info, so the screen cannot open one and must
		// close.
		ShadowCamera.clearCameraInfo();
		NightVisionActivity a = Robolectric.buildActivity(NightVisionActivity.class, new Intent("com.torrelix.flashlight.NIGHTVISION")).setup().get();
		assertEquals("Camera is not available!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		a = start(false);
		// Moving the clock 10 s ahead keeps earlier events far outside the back press window.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		a.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
		a.onBackPressed();		// too late: counts as a first press again
		assertFalse(a.isFinishing());
		ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
		// This press comes 2000 ms after the previous one and finishes the activity, where a 3000
		// ms gap did not.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	// ---- the rules they rest on ----
	@Test
	public void filterCodeRanges() {
		NightVisionActivity a = start(false);
		int[] codes = a.getResources().getIntArray(R.array.filter_code);
		assertEquals(codes.length, a.getResources().getStringArray(R.array.filter_name).length);
		assertEquals(codes.length, a.getResources().obtainTypedArray(R.array.filter_drawable).length());
		for (int i = 0; i < codes.length; i++) {
			// Getting i back for every position shows each code is listed once.
			assertEquals(i, a.indexOfFilterCode(codes[i]));
			if (codes[i] >= 4)
				assertEquals(256, ((int[]) LutCache.getTables(codes[i])[2]).length);
		}
		// Positions outside 0..length-1 give -1, as does an unlisted code.
		assertEquals(-1, a.getFilterCodeAt(-1));
		assertEquals(-1, a.getFilterCodeAt(codes.length));
		assertEquals(-1, a.indexOfFilterCode(999));

		// Type 2 is colour, whose code is stored under the key ending in spain_val.
		put("gui_nv_filter_type_val", 2, "gui_nv_filter_spain_val", 999);
		assertEquals(codes[0], a.getFilterCode());		// unknown colour code: first listed
		put("gui_nv_filter_type_val", 7, "gui_nv_filter_mono_val", 9);
		assertEquals(1, a.getFilterType());				// unknown type reads as mono
		assertEquals(1, a.getFilterCode());				// mono code above 5 wraps to 1
		put("gui_nv_filter_type_val", 1, "gui_nv_filter_mono_val", 0);
		// A stored mono code of 0 also reads as 1.
		assertEquals(1, a.getFilterCode());
	}

	@Test
	public void monoButtonFromColourKeepsStoredMonoFilter() {
		NightVisionActivity a = start(false);
		put("gui_nv_filter_mono_val", 3);
		pick(a, 0);
		assertEquals(2, a.getFilterType());
		// Position 0 switched to colour; the mono button now returns to the stored mono code 3,
		// Chlorophyll, rather than starting the cycle over.
		click(a, R.id.butItemBarMono);
		assertEquals(1, a.getFilterType());
		assertEquals("Chlorophyll", text(a, R.id.textInformationLine));
	}

	@Test
	public void lookupTablesComeFromTheCacheOnlyForCodesFromFour() {
		EffectPreviewView view = new EffectPreviewView(app);
		// The new view's red table is kept to show that code 3 leaves it in place.
		int[] blank = view.lutRed;
		view.setEffectMode(2, 3);
		assertSame(blank, view.lutRed);					// computed colour mode: tables untouched
		view.setEffectMode(2, 4);
		Object[] t = LutCache.getTables(4);
		assertSame(t[0], view.lutRed);
		assertSame(t[1], view.lutGreen);
		assertSame(t[2], view.lutBlue);
		assertSame(t, LutCache.getTables(4));			// made once, then kept
		view.setEffectMode(2, 9);
		assertEquals(9, view.effectLevel);				// a code without tables keeps the last ones
		assertSame(t[0], view.lutRed);
		view.setEffectMode(1, 9);
		assertEquals(1, view.effectLevel);				// mono above 5 wraps to 1
	}

	/** Every filter the screen offers (mono button and colour list) gives a picture of its own. */
	@Test
	public void everyNamedFilterRendersVisiblyDifferentImage() {
		NightVisionActivity a = start(false);
		List<String> names = new ArrayList<>();
		List<Bitmap> shots = new ArrayList<>();
		// Five mono presses from the start capture each mono filter once, shot before each press.
		for (int i = 0; i < 5; i++) {
			names.add(text(a, R.id.textInformationLine));
			shots.add(shot(40));
			click(a, R.id.butItemBarMono);
		}
		// Then every colour list entry is picked, and all shots, mono and colour, are compared in
		// pairs.
		for (int i = 0; i < a.filterAdapter.getCount(); i++) {
			pick(a, i);
			names.add(text(a, R.id.textInformationLine));
			shots.add(shot(40));
		}
		for (int i = 0; i < shots.size(); i++)
			for (int j = i + 1; j < shots.size(); j++)
				assertTrue(names.get(i) + " vs " + names.get(j) + ": " + difference(shots.get(i), shots.get(j)),
						difference(shots.get(i), shots.get(j)) > 20);
	}

	/** Mean over pixels of the largest channel difference. */
	private static double difference(Bitmap x, Bitmap y) {
		long sum = 0;
		for (int r = 0; r < x.getHeight(); r++)
			for (int c = 0; c < x.getWidth(); c++) {
				int p = x.getPixel(c, r), q = y.getPixel(c, r);
				// Taking the largest channel gap means a filter that changes only one channel
				// still counts in full.
				sum += Math.max(Math.abs(Color.red(p) - Color.red(q)),
						Math.max(Math.abs(Color.green(p) - Color.green(q)), Math.abs(Color.blue(p) - Color.blue(q))));
			}
		// Dividing by the pixel count, 3072 for 64x48, keeps the result on the 0..255 scale.
		return (double) sum / (x.getWidth() * x.getHeight());
	}
}
