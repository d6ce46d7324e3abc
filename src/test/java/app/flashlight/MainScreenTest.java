/*
 * Each test builds the main flashlight screen from a launcher intent, with Robolectric shadows
 * standing in for the camera, the sensors, battery broadcasts and key input. It then checks torch
 * state, button images, toasts, dialogs, stored prefs and sent broadcasts. launch grants the
 * camera permission and registers camera "0" with or without a flash as asked, then moves the
 * clock 2 s on. The torch is switched on the screen's strobe thread, so awaitTorch polls the
 * camera shadow by wall-clock time. The @After hook stops that thread and resets the widget's
 * static flash state. The last group of tests pins the mappings the screen relies on: strobe step
 * to period, lock-hint timing, heading names and battery icons.
 */
package app.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.flashlight.AmazingFlashlightActivity;
import com.torrelix.flashlight.AppWidget;
import com.torrelix.flashlight.R;
import com.torrelix.flashlight.ScreenlightActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started as the launcher starts it, on Robolectric's camera and sensor shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Another app holds the camera: every torch switch fails as on a device. */
    @Implements(CameraManager.class)
    public static class TorchHeldElsewhere extends ShadowCameraManager {
        /**
         * The override cannot declare the checked CameraAccessException, so it throws it through
         * sneaky; the screen sees the same exception it would get on a device.
         */
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            MainScreenTest.<RuntimeException>sneaky(new CameraAccessException(CameraAccessException.CAMERA_IN_USE));
        }
    }

    /**
     * T is inferred as RuntimeException at the call, so the checked-exception rule sees nothing to
     * declare; after erasure the cast does nothing at run time, and the original exception is
     * thrown unchanged.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> void sneaky(Throwable t) throws T {
        throw (T) t;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AmazingFlashlightActivity> controller;
    private MainActivity activity;

    /**
     * A strobe loop left running would keep switching the torch during the next test, so the
     * thread is interrupted and joined for up to 2 s.
     */
    @After
    public void stopStrobe() throws InterruptedException {
        AppWidget.flashState = 0; // the TURNON below sets it; other test classes start from off
        // activity stays null when a test ends before launch assigns it.
        Thread t = activity == null ? null : activity.strobeThread;
        if (t != null) {
            activity.strobeThread = null;
            t.interrupt();
            t.join(2000);
        }
    }

    // ---- set-up helpers

    private CameraManager cameras() {
        // The camera service whose shadow holds the registered cameras and their torch modes.
        return (CameraManager) app.getSystemService(Application.CAMERA_SERVICE);
    }

    /**
     * permission grants CAMERA before set-up. flash null registers no camera at all (as in
     * sosWithoutFlashStaysOff); true or false registers camera "0" with FLASH_INFO_AVAILABLE set
     * to that value.
     */
    private MainActivity launch(boolean permission, Boolean flash) {
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        if (flash != null) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
            shadowOf(cameras()).addCamera("0", c);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AmazingFlashlightActivity.class);
        controller = Robolectric.buildActivity(AmazingFlashlightActivity.class, launcher).setup();
        activity = controller.get();
        later(2000); // SystemClock starts near 0: leave the lock hint's and the back key's guard times behind
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on by ms and runs every task that falls due, including delayed
     * ones.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads camera "0"'s torch mode as last set on the shadow, from any thread.
     */
    private boolean torch() {
        return shadowOf(cameras()).getTorchMode("0");
    }

    /**
     * The strobe loop switches the torch on its own thread: wait for it. (No idling here: in sync
     * mode with a steady light the loop posts to the main thread without pause.)
     */
    private void awaitTorch(boolean on) throws InterruptedException {
        // Polls every 2 ms for up to 3 s of wall-clock time; the final assert turns a timeout into
        // a failure that shows the expected and actual state.
        long end = System.currentTimeMillis() + 3000;
        while (torch() != on && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(on, torch());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Sends a single event at (1, 1) with the given action, so a press needs separate ACTION_DOWN
     * and ACTION_UP calls.
     */
    private void touch(int id, int action) {
        activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    /**
     * The resource id the shadow records a drawable was created from; image reads it off an
     * ImageView's current drawable.
     */
    private int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private int image(int id) {
        return resId(((ImageView) activity.findViewById(id)).getDrawable());
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void sendBattery(int level, int status) {
        // Scale is fixed at 100, voltage at 4200 and temperature at 300;
        // batteryFillsLinesIconAndMenu shows these as "4.20V" and "30°C = 86°F".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        // The broadcast is handed to receivers through the main looper, so the idle lets the
        // screen handle it before the test reads it.
        idle();
    }

    // ---- what the screen does

    @Test
    public void mainSwitchTurnsTorchOnAndOff() throws Exception {
        // After awaitTorch the idle lets the image updates posted from the strobe thread land
        // before the images are checked.
        launch(true, true);
        click(R.id.butMainSwitch);
        awaitTorch(true);
        idle();
        assertEquals(1, activity.lightState);
        assertEquals(R.drawable.main_switch_on_d, image(R.id.butMainSwitch));
        assertEquals(R.drawable.ic_greenbulb_on, image(R.id.imgLightIndicator));

        click(R.id.butMainSwitch);
        awaitTorch(false);
        idle();
        assertEquals(R.drawable.btn_main_switch_d, image(R.id.butMainSwitch));
        assertEquals(R.drawable.ic_greenbulb_off, image(R.id.imgLightIndicator));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutPermissionExplainsAsksAndLightsOnAfterGrant() throws Exception {
        // Without the camera permission, the first press shows an explanation dialog instead of
        // lighting.
        launch(false, true);
        click(R.id.butMainSwitch);
        Dialog explain = ShadowDialog.getLatestDialog();
        assertTrue(explain.isShowing());
        assertTrue(activity.permissionDialogShown);
        MainMenuTest.assertShowsWhole(explain);
        explain.findViewById(R.id.butOK).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test pins request code 31412 and answers with that same code.
        assertEquals(31412, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertFalse(torch());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(31412, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("Enjoy!", ShadowToast.getTextOfLatestToast());
        // The grant alone only shows the toast; the light comes on after a pause and resume.
        controller.pause().resume();
        awaitTorch(true);
        assertEquals(1, activity.lightState);
    }

    @Test
    public void withoutFlashOpensWhiteScreenLight() {
        // A camera without a flash sends the press to the screen light with effect 1, and the
        // torch state stays 0.
        launch(true, false);
        click(R.id.butMainSwitch);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torrelix.flashlight.SCREENLIGHT", started.getAction());
        assertEquals(1, started.getIntExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, -1));
        assertEquals(0, activity.lightState);
    }

    @Test
    @Config(shadows = TorchHeldElsewhere.class)
    public void torchHeldByOtherAppIsReported() {
        // The failing torch switch must end in the toast with no light state and no strobe thread
        // left behind.
        launch(true, true);
        click(R.id.butMainSwitch);
        assertEquals("!!! Flash is blocked by other app !!!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.lightState);
        assertEquals(null, activity.strobeThread);
    }

    @Test
    public void strobeBarSetsRateAndStoresStep() {
        launch(true, true);
        // Step 5 gives the same 80 ms that setStrobeFrequency(50) gives in strobeMappingRule. Step
        // 0 gives -2 and turns the SOS button red; step 10 gives -1. Each step is stored under
        // strobe_frequency_bar.
        activity.strobeSeekBar.setProgress(5);
        assertEquals(80, activity.strobeMillis);
        assertEquals("STROBE", text(R.id.txtStrobeSpeed));
        assertEquals(5, activity.prefs.getInt("strobe_frequency_bar", -1));
        activity.strobeSeekBar.setProgress(0);
        assertEquals(-2, activity.strobeMillis);
        assertEquals(R.drawable.ic_warning_red_30dp, image(R.id.butSOS));
        activity.strobeSeekBar.setProgress(10);
        assertEquals(-1, activity.strobeMillis);
        assertEquals(10, activity.prefs.getInt("strobe_frequency_bar", -1));
    }

    @Test
    public void sosButtonLightsSosPattern() throws Exception {
        launch(true, true);
        // The SOS button moves the bar to 0 itself, so the pattern runs from the -2 setting.
        click(R.id.butSOS);
        assertEquals(0, activity.strobeSeekBar.getProgress());
        assertEquals(-2, activity.strobeMillis);
        assertEquals(1, activity.lightState);
        assertEquals("SOS - Save Our Souls", ShadowToast.getTextOfLatestToast());
        awaitTorch(true);
        awaitTorch(false); // the first dot ends after 310 ms
    }

    @Test
    public void sosWithoutFlashStaysOff() {
        // With no camera registered at all, SOS does nothing: no light, no strobe thread and no
        // toast.
        launch(true, null);
        click(R.id.butSOS);
        assertEquals(0, activity.lightState);
        assertEquals(null, activity.strobeThread);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void maxButtonGivesSteadyLight() throws Exception {
        launch(true, true);
        activity.strobeSeekBar.setProgress(3);
        // The max button moves the bar to 10 (steady). The second check, 50 ms later, shows the
        // torch is not blinking.
        click(R.id.butStrobeMax);
        assertEquals(10, activity.strobeSeekBar.getProgress());
        assertEquals(-1, activity.strobeMillis);
        awaitTorch(true);
        Thread.sleep(50);
        assertTrue(torch());
    }

    @Test
    public void syncModeLightsOnlyWhileHeld() throws Exception {
        launch(true, true);
        // Sync mode: a plain click no longer lights the torch; the light follows the press,
        // whether on the main switch or a held volume key.
        click(R.id.butSignalingMode);
        assertEquals(1, activity.touchMode);
        assertEquals(R.drawable.ic_scr_touchmode_p_d, image(R.id.butSignalingMode));
        click(R.id.butMainSwitch);
        assertFalse(torch());

        touch(R.id.butMainSwitch, MotionEvent.ACTION_DOWN);
        awaitTorch(true);
        touch(R.id.butMainSwitch, MotionEvent.ACTION_UP);
        awaitTorch(false);

        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        awaitTorch(true);
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        awaitTorch(false);

        click(R.id.butSignalingMode);
        assertEquals(0, activity.touchMode);
    }

    @Test
    public void lockDisablesControlsAndHints() {
        launch(true, true);
        // Locking disables the main controls. A touch anywhere on the screen then shows the hint;
        // a second touch right after shows no new toast, because of the 1800 ms gap that
        // lockHintTimingRule pins.
        click(R.id.butScreenLocker);
        assertEquals(1, activity.lockState);
        assertEquals(R.drawable.ic_scr_lockclose, image(R.id.butScreenLocker));
        assertFalse(activity.findViewById(R.id.butMainSwitch).isEnabled());
        assertFalse(activity.findViewById(R.id.butWhiteBulb).isEnabled());

        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.dispatchTouchEvent(outside);
        assertEquals("Tap the lock icon", ShadowToast.getTextOfLatestToast());
        activity.dispatchTouchEvent(outside);
        assertEquals(1, ShadowToast.shownToastCount());

        click(R.id.butScreenLocker);
        assertEquals(0, activity.lockState);
        assertTrue(activity.findViewById(R.id.butMainSwitch).isEnabled());
        assertEquals(R.drawable.ic_scr_lockopen_d, image(R.id.butScreenLocker));
    }

    @Test
    public void volumeKeyReleaseTogglesLight() throws Exception {
        launch(true, true);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Both key events return true (consumed). The press leaves the torch as it is; each
        // release toggles it.
        assertTrue(activity.dispatchKeyEvent(down));
        assertFalse(torch());
        assertTrue(activity.dispatchKeyEvent(up));
        awaitTorch(true);
        assertTrue(activity.dispatchKeyEvent(down));
        assertTrue(activity.dispatchKeyEvent(up));
        awaitTorch(false);
    }

    @Test
    public void compassFollowsHeadingAndCalibrates() {
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors must be registered before launch for the compass to show.
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        launch(true, true);
        assertEquals(View.VISIBLE, visibility(R.id.butCompass));

        // lying flat, top of the phone to the east: magnetic north is to its left
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.81f }).build());
        // By the platform's getRotationMatrix formulas, field × gravity gives (0, 196.2, 0), so
        // row one of the matrix is (0, 1, 0) and the azimuth is atan2(1, 0) = 90°.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { -20, 0, -40 }).build());
        assertEquals(90, activity.compassRotation, 0.5);
        assertTrue(activity.compassButton.getAnimation() instanceof RotateAnimation);

        click(R.id.butCompassPointer);
        assertEquals("90\u00b0 E", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.butCompassPointer).performLongClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.bOK));
        ShadowDialog.getLatestDialog().dismiss();

        // Low accuracy on the magnetometer makes the next tap show a calibration toast and a
        // dialog instead of the heading.
        MainActivity.orientation.onAccuracyChanged(mag, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        click(R.id.butCompassPointer);
        assertEquals("Calibration is required!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutSensorsCompassIsHidden() {
        launch(true, true);
        // Missing sensors leave both compass views INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.butCompass));
        assertEquals(View.INVISIBLE, visibility(R.id.butCompassPointer));
    }

    @Test
    public void batteryFillsLinesIconAndMenu() {
        launch(true, true);
        sendBattery(53, BatteryManager.BATTERY_STATUS_DISCHARGING); // 53f / 100 * 100 is 52.99..
        assertEquals("53%", text(R.id.txtBatteryLevel));
        assertEquals("4.20V", text(R.id.txtBatteryVoltage));
        assertEquals("30\u00b0C = 86\u00b0F", text(R.id.txtBatteryTemperature));
        assertEquals(R.drawable.ic_bar_batt_p50, resId(activity.optionsMenu.findItem(R.id.menu_battery).getIcon()));
        shadowOf(activity).clickMenuItem(R.id.menu_battery);
        assertEquals("Battery Level = 53%", ShadowToast.getTextOfLatestToast());

        // The same level while charging adds a charging line to the menu toast; a full battery
        // replaces the level with "Battery is Full".
        sendBattery(53, BatteryManager.BATTERY_STATUS_CHARGING);
        shadowOf(activity).clickMenuItem(R.id.menu_battery);
        assertEquals("Battery Level = 53%\n> Charging Battery <", ShadowToast.getTextOfLatestToast());

        sendBattery(100, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("100%", text(R.id.txtBatteryLevel));
        shadowOf(activity).clickMenuItem(R.id.menu_battery);
        assertEquals("Battery is Full", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkeningFollowsLight() throws Exception {
        launch(true, true);
        click(R.id.butMainSwitch);
        assertEquals(View.VISIBLE, visibility(R.id.img_dark_frame));
        assertEquals(View.VISIBLE, visibility(R.id.overlay_dark_frame));
        assertFalse(activity.findViewById(R.id.butWhiteBulb).isEnabled());
        click(R.id.butMainSwitch);
        assertEquals(View.GONE, visibility(R.id.img_dark_frame));
        assertEquals(View.GONE, visibility(R.id.overlay_dark_frame));

        // The pref is written after launch and still counts for the next press, so darkening is
        // checked at each switch, not only at start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_darkening", false).commit();
        click(R.id.butMainSwitch);
        assertEquals(1, activity.lightState);
        assertEquals(View.GONE, visibility(R.id.img_dark_frame));
    }

    @Test
    public void backTurnsLightOffBeforeLeaving() throws Exception {
        launch(true, true);
        click(R.id.butMainSwitch);
        awaitTorch(true);
        // With the light on, the first back only turns it off; only a second back finishes the
        // screen.
        activity.onBackPressed();
        assertEquals(0, activity.lightState);
        assertFalse(activity.isFinishing());
        awaitTorch(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitKeepsTorchOnAndTellsWidget() throws Exception {
        launch(true, true);
        click(R.id.butMainSwitch);
        awaitTorch(true);
        Thread strobe = activity.strobeThread;
        controller.pause();
        // Once pause has ended the strobe thread, the torch is still on and a TURNON broadcast has
        // gone out.
        strobe.join(2000);
        assertTrue(torch());
        boolean told = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            told |= "com.torrelix.flashlight.TURNON".equals(i.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void exitWithoutKeepOnTurnsTorchOff() throws Exception {
        // Written before launch; with exit mode off, pausing turns the torch off instead of
        // keeping it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_exit_mode", false).commit();
        launch(true, true);
        click(R.id.butMainSwitch);
        awaitTorch(true);
        Thread strobe = activity.strobeThread;
        controller.pause();
        strobe.join(2000);
        assertFalse(torch());
    }

    // ---- the rules it rests on

    @Test
    public void strobeMappingRule() {
        launch(true, true);
        // The inline rates fit a reading of the value as a half period: 783 ms gives 1 / (2 ×
        // 0.783 s) ≈ 0.64 Hz, and 80 ms plus 383000 ns is 80.383 ms, so 1 / (2 × 0.080383 s) ≈
        // 6.22 Hz.
        activity.setStrobeFrequency(5);
        assertEquals(-2, activity.strobeMillis);   // up to 5: SOS
        activity.setStrobeFrequency(10);
        assertEquals(783, activity.strobeMillis);  // ≈ 0.64 Hz
        activity.setStrobeFrequency(50);
        assertEquals(80, activity.strobeMillis);   // ≈ 6.22 Hz
        assertEquals(383000, activity.strobeNanos, 2000);
        activity.setStrobeFrequency(95);
        assertEquals(-1, activity.strobeMillis);   // 12.5 Hz counts as steady
        assertEquals(R.drawable.ic_warning_white_30dp, image(R.id.butSOS));
    }

    @Test
    public void lockHintTimingRule() {
        launch(true, true);
        // Unlocked, a tap is not handled (false). Locked, every tap is handled, but the hint toast
        // comes only when at least 1800 ms have passed: 1799 ms brings none, one more millisecond
        // brings the second.
        assertFalse(activity.handleLockTap());
        activity.lockState = 1;
        assertTrue(activity.handleLockTap());
        assertEquals(1, ShadowToast.shownToastCount());
        later(1799);
        assertTrue(activity.handleLockTap());
        assertEquals(1, ShadowToast.shownToastCount());
        later(1);
        assertTrue(activity.handleLockTap());
        assertEquals(2, ShadowToast.shownToastCount());
        // keys other than volume are swallowed while locked
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
    }

    @Test
    public void headingTextRule() {
        launch(true, true);
        // Each name covers 45° around its direction, with whole degrees split at the half: 22 is N
        // and 23 is NE, 337 is NW and 338 is N again.
        int[] azimuth = { 0, 22, 23, 100, 180, 260, 337, 338, 359 };
        String[] text = { "0\u00b0 N", "22\u00b0 N", "23\u00b0 NE", "100\u00b0 E", "180\u00b0 S", "260\u00b0 W",
                "337\u00b0 NW", "338\u00b0 N", "359\u00b0 N" };
        for (int i = 0; i < azimuth.length; i++) {
            MainActivity.orientation.azimuth = azimuth[i];
            MainActivity.showCompassHeading(activity, 0);
            assertEquals(text[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void batteryIconStepsRule() {
        launch(true, true);
        // The steps as pinned: 100 and 96 show p100, 95 to 86 p90, 85 p80, 46 p50, 45 p40, 16 p20,
        // 15 to 6 p10, and 5 down to 0 the warning icon.
        int[] level = { 100, 96, 95, 86, 85, 46, 45, 16, 15, 6, 5, 0 };
        int[] icon = { R.drawable.ic_bar_batt_p100, R.drawable.ic_bar_batt_p100, R.drawable.ic_bar_batt_p90,
                R.drawable.ic_bar_batt_p90, R.drawable.ic_bar_batt_p80, R.drawable.ic_bar_batt_p50,
                R.drawable.ic_bar_batt_p40, R.drawable.ic_bar_batt_p20, R.drawable.ic_bar_batt_p10,
                R.drawable.ic_bar_batt_p10, R.drawable.ic_bar_batt_warn, R.drawable.ic_bar_batt_warn };
        for (int i = 0; i < level.length; i++) {
            activity.batteryLevel = level[i];
            activity.updateMenuIcons();
            assertEquals("level " + level[i], icon[i], resId(activity.optionsMenu.findItem(R.id.menu_battery).getIcon()));
        }
        // The flags rank above the level: full replaces any level icon, and charging replaces
        // full.
        activity.isBatteryFull = true;
        activity.updateMenuIcons();
        assertEquals(R.drawable.ic_bar_batt_full, resId(activity.optionsMenu.findItem(R.id.menu_battery).getIcon()));
        activity.isCharging = true; // charging comes before full
        activity.updateMenuIcons();
        assertEquals(R.drawable.ic_bar_batt_charge, resId(activity.optionsMenu.findItem(R.id.menu_battery).getIcon()));
    }
}
