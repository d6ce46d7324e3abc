/*
 * Drives a one-screen flashlight. A background strobe thread switches the camera torch on and off
 * from shared fields, while click, key and touch handlers only change those fields and redraw the
 * controls. switchTorchOn and switchTorchOff hide the split between TorchController (Android M and
 * later) and LegacyTorch (earlier), and post their follow-up work to the UI thread. onCreate wires
 * preferences, dialogs, billing, ads and listeners. onResume probes the hardware, restores
 * lightState, lockState and touchMode from preferences and restarts the loop, and onPause saves
 * them, stops the loop and may leave the torch lit. A dimming overlay with holes cut for the
 * controls that stay usable, a sensor-driven compass needle and battery readouts complete the
 * screen.
 */
package app.flashlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.torrelix.flashlight.AppWidget;
import com.torrelix.flashlight.R;
import com.torrelix.flashlight.ScreenlightActivity;
import com.torrelix.flashlight.SettingsActivity;
import com.torrelix.iab.IabException;
import com.xw.repo.BubbleSeekBar;

import app.base.AboutInfo;
import app.base.BaseActivity;
import app.base.HelpDismissClickListener;
import app.base.PremiumDialog;
import app.base.PromoStore;
import app.base.RateDialog;
import app.base.TellFriendsDialog;
import app.billing.ActivityResultHandler;
import app.billing.BillingHelper;
import app.common.flashlight.LegacyTorch;
import app.util.AdManager;
import app.util.AdsInitListener;
import app.util.AppUtils;
import app.util.BannerAdListener;
import app.util.ColorUtils;
import app.util.DelayedTask;
import app.util.InterstitialAdListener;
import app.util.OrientationSensor;
import app.util.TorchController;
import common.ui.UiUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@SuppressLint("Registered")
public class MainActivity extends BaseActivity {
	
    /**
     * Static, so they are shared by every instance of the activity; onCreate assigns all of them,
     * billingHelper only when its constructor does not throw, and onDestroy clears billingHelper
     * alone.
     */
    public static OrientationSensor orientation;
    public static AdManager adManager;
    public static RateDialog rateDialog;
    public static TellFriendsDialog tellFriendsDialog;
    public static PremiumDialog premiumDialog;
    public static PromoStore promoStore;
    public static BillingHelper billingHelper;
	
	public TorchController torchController;
	public LegacyTorch legacyTorch;
    /**
     * The running torch loop, or null. The loop keeps going only while this field still refers to
     * it, so nulling it (as onPause does) is the stop signal, and startStrobeThread refuses to
     * start a second loop while it is non-null.
     */
    public Thread strobeThread;
    public DelayedTask delayedTask;
    public ImageButton compassButton;
    /**
     * Written by BatteryReceiver; the temperature is whole degrees Celsius with -200 meaning no
     * reading, and the voltage is in volts with -1 meaning no reading.
     */
    public int batteryLevel;
    public boolean isCharging;
    public boolean isBatteryFull;
    public int batteryTemp = -200;
    public float batteryVoltage = -1;
    /**
     * Hardware probe results, cleared and recomputed on every onResume; toggleFlash, launchFeature
     * and the key handlers read them before touching the torch or camera.
     */
    public boolean hasFlash = false;
    public boolean hasCamera = false;
    public boolean flashAccessible = false;
    public boolean flashChecked = false;
    public boolean cameraBlocked = false;
    public boolean flashWarningShown = false;
    /**
     * Refreshed as a side effect of every adsDisabled call; launchFeature reads it to choose the
     * request code for the fan light screen.
     */
    public boolean isPremium = false;
    /**
     * requestCameraPermission shows its explanation dialog only while this is false.
     */
    public boolean permissionDialogShown = false;
    /**
     * 1 while a child screen is being started: it blocks repeated launchFeature calls and stops
     * onPause from keeping the torch lit. onActivityResult, onResume and a failed start set it
     * back to 0.
     */
    public int launchingActivity = 0;
    /**
     * Re-entrancy guard for toggleFlash and applyLightState; the volume-key handlers ignore
     * presses while it is set, and onResume clears it.
     */
    public boolean busy = false;
    /**
     * 0 off, 1 on. The strobe loop polls it on every pass, so writing this field is how the UI
     * switches the torch.
     */
    public int lightState = 0;
    /**
     * 0 idle, 1 waiting for the permission answer that toggleFlash asked for, 2 permission granted
     * so the next onResume turns the light on.
     */
    public int startupState = 0;
    /**
     * 1 while the screen lock is engaged: most controls are disabled and touches outside the lock
     * icon only show a hint.
     */
    public int lockState = 0;
    public BubbleSeekBar strobeSeekBar;
    /**
     * strobeBarValue is the seek bar position 0 to 10. strobeMillis holds the half period in whole
     * milliseconds, with -1 meaning steady maximum and -2 meaning SOS; strobeNanos is the
     * sub-millisecond remainder, used only when strobeMillis is positive.
     */
    public int strobeBarValue;
    public int strobeMillis;
    public int strobeNanos;
    public BillingHelper.BillingParams billingParams;
    /**
     * Unit length in ms of the SOS table that follows. Even indexes are on-times and odd ones
     * off-times: three 310 ms flashes, three 930 ms flashes, three 310 ms flashes, with 310 ms
     * gaps inside a letter, 930 ms between letters and 2170 ms at the end. The 18 steps last 10540
     * ms in all. The table is filled once when the object is built, so a later change to this
     * field does not alter it.
     */
    public int strobeBaseMs = 310;
    // SOS pattern delays
    public final int strobeDelays[] = { 
    		strobeBaseMs, strobeBaseMs, strobeBaseMs, strobeBaseMs,  strobeBaseMs,  
    		strobeBaseMs * 3, strobeBaseMs * 3, strobeBaseMs, strobeBaseMs * 3,  strobeBaseMs,  
    		strobeBaseMs * 3, strobeBaseMs * 3, strobeBaseMs, strobeBaseMs, strobeBaseMs, 
    		strobeBaseMs, strobeBaseMs, strobeBaseMs * 7
    };
    /**
     * 0 normal: the main switch and volume keys toggle the light. 1 sync: toggleFlash does nothing
     * and applyLightState sets the light, for example on and off with a held volume key.
     */
    public int touchMode = 0;
    /**
     * 1 light, 2 dark, chosen in onResume; it selects drawables, text colours and the overlay's
     * alpha throughout.
     */
    public int theme = 1;
    public boolean vibrate = false;
   
    /**
     * Handed to AdManager with none of its members overridden here.
     */
    public AdManager.AdBannerListener adBannerListener = new AdManager.AdBannerListener() {
    };
    
    /**
     * Image last put on the light indicator, letting updateLightIndicator skip redundant updates
     * unless forced.
     */
    public boolean lightIndicatorOn = false;
    /**
     * Cached overlay bitmap and the size it was built for. updateDarkFrame rebuilds it when the
     * view's size differs, and onResume nulls it so a theme change gets a fresh overlay.
     */
    public Bitmap darkFrameBitmap = null;
    public Canvas darkFrameCanvas = null;
    public int darkFrameWidth = 0;
    public int darkFrameHeight = 0;
    /**
     * Set once the ad row has been cut out of the overlay; while it is false and adMode is 1,
     * updateDarkFrame rebuilds the bitmap.
     */
    public boolean adsLayoutDarkened = false;
    /**
     * compassRotation is the angle last applied to the compass button and the start of the next
     * animation; rotationOffset is the display rotation in degrees (0, 90, 180 or 270), set in
     * onResume.
     */
    public float compassRotation = 0;
    public float rotationOffset = 0;
    
    /**
     * Called by OrientationSensor for each reading. It turns the azimuth into a short rotation
     * animation of compassButton, which onResume looks up before starting the sensor.
     */
    public OrientationSensor.TickListener sensorTick = new OrientationSensor.TickListener() {
		@Override
		public void onTick(long nanos) {
			// Without sensors there is no azimuth; refreshUi hides the compass in that case too.
			if (!orientation.hasSensors())
				return;
        	// Adding the display rotation makes the needle follow the screen when the display is
        	// turned.
        	float a = orientation.azimuth + rotationOffset;
        	
        	float rot;

        	// normalize to (-180, 180]
        	if (a > 0){
        		// For example 400 becomes 400 - 360 = 40; a non-positive angle is folded toward
        		// zero by whole turns in the other branch.
        		rot = a - (float) Math.floor(Math.abs(a) / 360F) * 360F;
        	} else {
        		rot = a + (float) Math.floor(Math.abs(a) / 360F) * 360F;
        	}

			// For example 270 becomes -90, so the needle turns the short way.
			if (rot > 180)
				rot -= 360;
		
			// smoothing
			if (Math.abs(compassRotation - rot) < 80) {
				// Exponential smoothing: with the needle at 10 and a reading of 20 the new angle
				// is 10*0.8 + 20*0.2 = 12. A jump of 80 degrees or more, such as 179 to -179, is
				// taken as is, since averaging it would point the needle near 107.
				rot = (float) (compassRotation * 0.8 + rot * 0.2F);
			}
	        
			// Angles are negated because the needle turns against the heading; the pivot is the
			// button's centre.
			Animation an = new RotateAnimation(-compassRotation, -rot, 
					Animation.RELATIVE_TO_SELF, 0.5f, 
					Animation.RELATIVE_TO_SELF, 0.5f);
			
			// Changes under half a degree are dropped, leaving compassRotation as it was and not
			// restarting the animation on sensor noise.
			if (Math.abs(compassRotation - rot) < 0.5)
				return;
			
			compassRotation = rot;

			// A 50 ms run with fillAfter leaves the button at the final angle until the next tick
			// replaces the animation.
			an.setDuration(50);
	        an.setRepeatCount(0);
	        an.setFillAfter(true);
	        compassButton.startAnimation (an); 
		}
    };
    
    public BillingHelper.BillingListener billingListener = new BillingHelper.BillingListener() {
	};
	
	public long lastTapTime = 0;
	public long resumeTime = 0;
	
	public UserPresentReceiver userPresentReceiver = new UserPresentReceiver();
    
	public BatteryReceiver batteryReceiver = new BatteryReceiver();
	
	public boolean permissionRequested = false;
    
	/**
	 * Shows the heading as degrees plus one of eight compass points, or asks for calibration.
	 * clickType 1 always opens the calibration dialog; any other value shows the heading when the
	 * sensor accuracy is neither LOW nor UNRELIABLE.
	 */
	public static void showCompassHeading(MainActivity activity, int clickType) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// getRotation returns 0 to 3, so this gives 0, 90, 180 or 270 degrees.
		int rotation = display.getRotation() * 90;
		OrientationSensor sensor = orientation;
		int accuracy = sensor.accuracy;
		
		if (clickType == 1) {
			showCalibrationDialog(activity);
		} else if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_LOW && 
				accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
	    	// The float remainder keeps the value below 360 and the cast drops the fraction.
	    	int rot = (int) ((sensor.azimuth + rotation) % 360.0F);
	    	
			String[] directions = { "N", "NE", "E", "SE", "S",
			                        "SW", "W", "NW", "N" };
	    	
	    	// Each point spans 45 degrees centred on its direction. 100 gives 100/22.5 = 4.4, (4 +
	    	// 1) / 2 = 2, E; 350 gives (15 + 1) / 2 = 8, the second N, so readings from 337.5 up
	    	// wrap to north.
	    	String s = rot + "\u00b0 " + directions[((int) (rot / 22.5F) + 1) / 2];
			
		    UiUtils.showToast(activity, s, false, 0, 0);
		} else {
			UiUtils.showToast(activity, "Calibration is required!", true, 0, 0);
			
			// The dialog follows the toast only with the light off and the screen unlocked, so it
			// does not cover an active light or lock.
			if (activity.lightState == 0 && activity.lockState == 0) {
				showCalibrationDialog(activity);
			}
		}
	}
	
	/**
	 * Called from the strobe loop. On M and later the controller's acquire call is the switch-off
	 * step; before M the legacy torch is set to MODE_OFF only when it is not already off, opening
	 * the camera first if openCamera is true. FlashOffRunnable is posted to the UI thread in every
	 * case.
	 */
	public static void switchTorchOff(MainActivity activity, boolean openCamera) {
		TorchController controller = activity.torchController;
		if (controller != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			controller.acquire();
		} else {
			LegacyTorch torch = activity.legacyTorch;
			if (torch != null && torch.getMode() != LegacyTorch.MODE_OFF) {
				if (openCamera)
					activity.legacyTorch.openAndSetFlashMode(LegacyTorch.MODE_OFF);
				else 
					activity.legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF); 
			}
		}
		
		activity.runOnUiThread(new FlashOffRunnable(activity));
	}
	
	/**
	 * On M and later the UI follow-up is posted only when turnOn reports success. Before M the
	 * mode changes only when it is not already MODE_TORCH, but FlashOnDelayRunnable is posted
	 * whenever a legacy torch exists, so steady mode posts it on every pass of the loop.
	 */
	public static void switchTorchOn(MainActivity activity, boolean openCamera) {
		TorchController controller = activity.torchController;
		if (controller != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			if (controller.turnOn()) { 
				activity.runOnUiThread(new FlashOnRunnable(activity));
            }
		} else {
			LegacyTorch torch = activity.legacyTorch;
			if (torch != null) {
				if (torch.getMode() != LegacyTorch.MODE_TORCH) {
					if (openCamera)
						activity.legacyTorch.openAndSetFlashMode(LegacyTorch.MODE_TORCH); 
					else
						activity.legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_TORCH);
				}
				
				activity.runOnUiThread(new FlashOnDelayRunnable(activity));
			}
		}
	}
	
	/**
	 * A dialog whose single OK button dismisses it; static, so it needs only a Context.
	 */
	public static void showCalibrationDialog(Context context) {
		final Dialog d = UiUtils.createDialog(context, 
				R.layout.d_calibrate_compass, R.style.Base_Dialog_NoTitle, true, false);
		
		Button ok = (Button) d.findViewById(R.id.bOK);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		
		d.show();
	}
	
    /**
     * Returns true, meaning the input was consumed, whenever the screen is locked, and false when
     * unlocked. Callers return early on true.
     */
    public final boolean handleLockTap() {
		if (lockState == 1) {
			// Within 1800 ms of the last hint the tap is swallowed silently, so a burst of taps
			// shows one toast.
			if (Math.abs(SystemClock.elapsedRealtime() - lastTapTime) < 1800) {
				return true;
			}
			lastTapTime = SystemClock.elapsedRealtime();
			UiUtils.showToast(this, "Tap the lock icon", false, 0, 0);
			return true;
		}
		return false;
	}
    
    /**
     * Maps a 0 to 100 control value to a torch frequency and stores it as a half period. Up to 6
     * gives the 0.08 Hz floor, which means SOS; above 95 gives 12.5 Hz, which means steady
     * maximum; in between the value rises linearly.
     */
    public final void setStrobeFrequency(int value) {
		float freq = 0.08f;
		if (value > 95)
			freq = 12.5f;
		else if (value >= 6) {
			// Example: value 50 gives 0.08 + 44/89 * 12.42 = 6.22 Hz, so a half period of 1000 /
			// 12.44 = 80.38 ms.
			freq = 0.08f + (value - 6F) / (95 - 6F) * 12.42F;
		}
		
		// half period in ms
		float halfPeriodMs = 1000.0F / (2.0F * freq);
		
		// 0.08 Hz, reached for any value of 6 or less, is the SOS sentinel rather than a real
		// rate.
		if (freq < 0.081f) {
			// sos
			strobeMillis = -2;
			updateSosImage(1);
		} else if (freq < 12.49f) {
			// floor keeps strobeNanos between 0 and 999999, the range Thread.sleep(ms, nanos)
			// accepts. The 80.38 ms example gives 80 ms and about 380000 ns; the slowest real rate
			// gives about 6172 ms.
			strobeMillis = (int) Math.floor(halfPeriodMs);
			strobeNanos = (int) Math.floor((halfPeriodMs - strobeMillis) / 1e-06F);
			updateSosImage(0);
		} else { 
			// max
			strobeMillis = -1;
			updateSosImage(0);
		}
		updateStrobeLabel();
	}
   
    /**
     * Toggles the light in normal mode. It checks, in order: the busy guard, sync mode, camera
     * permission, a flash LED and flash access, and on M and later that the torch can be acquired.
     * It then flips lightState, redraws and makes sure the loop runs, which then does the actual
     * switching.
     */
    public final void toggleFlash(boolean setLightOn) {
    	
    	if (busy) 
    		return;
    	
    	// keep flash on if in sync mode
    	if (touchMode == 1)
    		return;
    	
    	busy = true;
    	
    	// Without permission the toggle is parked: startupState 1 lets a later grant turn the
    	// light on at the next onResume. busy is not cleared on this path; onResume clears it.
    	if (!hasCameraPermission()) {

			startupState = 1;
			requestCameraPermission();
			return;
		}

		// Without a flash LED the saved light state is cleared and the full white screen light is
		// launched instead; image 2 draws the same as off.
		if (!hasFlash) {
    		resetLightPrefs();
        	launchFeature("WhiteBulbFull");
        	updateMainSwitchImage(2);
    		busy = false;
            return;
    	}
    	
    	// busy must be cleared on each early return, or later toggles would be ignored.
    	if (!flashAccessible) {
    		UiUtils.showToast(this, "Flash is not accessible!", false, 0, 0.1f);
    		busy = false;
            return;
    	}

    	if (lightState == 0) {
    		TorchController controller = torchController;
	    	// Only a switch-on is checked: a failed acquire is reported as the torch being taken
	    	// and the state is left unchanged.
	    	if (controller != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !controller.acquire()) {
            	UiUtils.showToast(this, "!!! Flash is blocked by other app !!!", true, 0, 0.1f);
            	busy = false;
                return;
	    	}
    	}
    	
		// Flips between 0 and 1; setLightOn then forces 1, so toggleFlash(true) never turns the
		// light off.
		if (lightState == 0)
			lightState = 1;
		else
			lightState = 0; 
		
		if (setLightOn)
			lightState = 1;
					        	
    	updateMainSwitchImage(lightState);
		
		// refreshUi redraws every control from the new state. startStrobeThread does nothing when
		// a loop already runs, and that loop picks up the new lightState on its next pass.
		refreshUi();
		
		startStrobeThread();

		busy = false;
    }
    
    /**
     * Sync-mode counterpart of toggleFlash: sets lightState directly with no permission or
     * hardware checks. The volume-key handlers test flashAccessible and hasFlash before calling
     * it.
     */
    public final void applyLightState(int state) {
    	
    	if (busy) 
    		return;
	
    	// return if not in sync mode
    	if (touchMode == 0)
    		return;
    	
    	busy = true;
    	
    	lightState = state;
    	
    	updateMainSwitchImage(lightState);
    	
    	busy = false;    	
    }
    
    /**
     * Acts only when adsDisabled returns true, which in its code means not premium, no promo flag
     * and not a first run; the banner is then prepared and ads_layout hidden.
     */
    public final void refreshBannerAd() {
		if (!adsDisabled()) { 
			AdManager ads = adManager;
			if (ads != null) {
				ads.prepareBanner();
				UiUtils.hideView(this, R.id.ads_layout);
			}
		}
    }
    
    /**
     * First resets the lock, signaling, main switch, indicator and overlay to their idle look, so
     * an inaccessible flash leaves no stale images. Then sets visibility and enabled state from
     * hasFlash and sensor availability, and only when flashAccessible redraws from lightState,
     * lockState and touchMode.
     */
    public final void refreshUi() {
    	updateLockButton(0, 0);
    	updateSignalingImage(0);
		updateMainSwitchImage(0);
		updateLightIndicator(false, true);
		updateDarkFrame(0, false);

		int signalingModeVisibility;
		int patternSwitchesVisibility;
		boolean enableVisiblePatternSwitches;
		
		// Without a flash LED the strobe controls are removed from the layout (GONE), while the
		// lock, signaling button and label only turn INVISIBLE and keep their space.
		if (hasFlash) {
			patternSwitchesVisibility = View.VISIBLE;
			enableVisiblePatternSwitches = true;
			signalingModeVisibility = View.VISIBLE;
		} else { 
			patternSwitchesVisibility = View.GONE;
			enableVisiblePatternSwitches = false;
			signalingModeVisibility = View.INVISIBLE;
		}
		
		BubbleSeekBar sbrStrobe = (BubbleSeekBar) findViewById(R.id.sbrStrobe);
		
		// ui not loaded
		if (sbrStrobe == null)
			return;

		sbrStrobe.setEnabled(enableVisiblePatternSwitches);
		sbrStrobe.setVisibility(patternSwitchesVisibility);
		
		ImageButton butStrobeMax = (ImageButton) findViewById(R.id.butStrobeMax);
		butStrobeMax.setEnabled(enableVisiblePatternSwitches);
		butStrobeMax.setVisibility(patternSwitchesVisibility);
		
		ImageButton butDiscoStrobe = (ImageButton) findViewById(R.id.butDiscoStrobe);
		butDiscoStrobe.setEnabled(enableVisiblePatternSwitches);
		butDiscoStrobe.setVisibility(patternSwitchesVisibility);
		
		ImageButton butScreenLocker = (ImageButton) findViewById(R.id.butScreenLocker);
		butScreenLocker.setEnabled(enableVisiblePatternSwitches);
		butScreenLocker.setVisibility(signalingModeVisibility);
		
		ImageButton butSignalingMode = (ImageButton) findViewById(R.id.butSignalingMode);
		butSignalingMode.setEnabled(enableVisiblePatternSwitches);
		butSignalingMode.setVisibility(signalingModeVisibility);
		
		TextView txtStrobeSpeed = (TextView) findViewById(R.id.txtStrobeSpeed);
		txtStrobeSpeed.setVisibility(signalingModeVisibility);
		
		ImageView imgLightIndicator = (ImageView) findViewById(R.id.imgLightIndicator);
		imgLightIndicator.setVisibility(patternSwitchesVisibility);
		
		// The SOS icon is derived again from strobeMillis, because updateSosImage is also called
		// from setStrobeFrequency and the resets above.
		ImageButton butSOS = (ImageButton) findViewById(R.id.butSOS);
		if (strobeMillis == -2)
			updateSosImage(1);
		else
			updateSosImage(0);
		butSOS.setEnabled(enableVisiblePatternSwitches);
		butSOS.setVisibility(patternSwitchesVisibility);
		
		// if orientation sensor not available hide
		boolean enableCompass = orientation.hasSensors();
		// INVISIBLE rather than GONE keeps the compass's space, so the layout does not shift when
		// sensors are missing.
		int compassVisibility = (enableCompass) ? View.VISIBLE : View.INVISIBLE;  
		
		ImageButton butCompass = (ImageButton) findViewById(R.id.butCompass);
		butCompass.setEnabled(enableCompass);
		butCompass.setVisibility(compassVisibility);
		
		ImageButton butCompassP = (ImageButton) findViewById(R.id.butCompassPointer);
		butCompassP.setEnabled(enableCompass);
		butCompassP.setVisibility(compassVisibility);
		
		if (flashAccessible) {
			
			// Locked sync mode uses image 2, the same picture as 1 but without the pulse.
			if (lockState == 1 && touchMode == 1)
				updateSignalingImage(2);
			else
				updateSignalingImage(touchMode); 
			updateMainSwitchImage(lightState); 

			// Darkening needs the light on in normal mode and pref_darkening, which defaults to
			// true; onKeyUp uses the same test to swallow the menu key.
			boolean darken = flashAccessible && lightState == 1 && touchMode == 0 && prefs.getBoolean("pref_darkening", true);
			updateDarkFrame(darken ? 1 : 0, false);
			updateLockButton(lockState, darken ? 1 : 0);
		}
		
		updateStrobeLabel();
		
		refreshBannerAd();
    }
    
	/**
	 * Sets each of the three prompt dialogs' session count to 1; launchFeature calls this before
	 * opening any feature.
	 */
	public final void resetDialogs() {
    	rateDialog.setSessionCount(1);
    	tellFriendsDialog.setSessionCount(1);
    	premiumDialog.setSessionCount(1);
    }
    
    /**
     * Despite the name, returns true only when ads should show: no premium purchase, no stored
     * promo flag, no promo app found by the first-run probe and not a first run. Every call also
     * refreshes isPremium, and a successful probe stores the flag and shows a dialog.
     */
    public final boolean adsDisabled() {
    	// premium app - no ads
		BillingHelper iab = billingHelper;
		isPremium = iab != null && iab.isPurchased("premium");
		
		if (isPremium)
			return false;
		
		// promotion app - no ads
		if (promoStore.isFlagSet("appoftheday2013")) {
			return false;
		}
		
		boolean appOfTheDay = false;
		// The promo probe runs only on a first run inside a fixed range of dates. Each package
		// lookup throws when the package is absent, so a caught exception simply means not found.
		if (prefs.firstRun && UiUtils.currentTimeMillis() > UiUtils.toMillis(1, 3, 2015) && UiUtils.isBefore(22, 7, 2017)) {
			PackageManager pm = getPackageManager();
			
			try {
				pm.getPackageInfo("com.appturbo.appoftheday2015", PackageManager.GET_META_DATA);
				appOfTheDay = true;
			} catch (Exception e) {
			}
			if (!appOfTheDay) {
				try {
					pm.getPackageInfo("com.appturbo.appturboCA2015", PackageManager.GET_META_DATA);
					appOfTheDay = true;
				} catch (Exception e) {
				}
			}
			if (!appOfTheDay) {
				try {
					pm.getPackageInfo("com.appturbo.appofthenight", PackageManager.GET_META_DATA);
					appOfTheDay = true;
				} catch (Exception e) {
				}
			}
			// Last fallback: any activity that resolves a view intent for the custom scheme counts
			// as a match.
			if (!appOfTheDay) {
				try {
				    Intent i = new Intent(Intent.ACTION_VIEW);
				    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    i.setData(Uri.parse("appturbo://check"));
			    	PackageManager pm2 = getPackageManager();
			        List<ResolveInfo> apps = pm2.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			        if (apps != null && apps.size() > 0) {
				    	appOfTheDay = true;
				    }
				} catch (Exception e) {
				}
			}
			
			if (appOfTheDay) {
				// While this flag stays set, later calls return at the isFlagSet check above
				// without probing again.
				promoStore.setFlag("appoftheday2013", true, 26, 3, 2018);

				final Dialog d = UiUtils.createDialog(this, 
						R.layout.d_appoftheday, R.style.Base_Dialog_NoTitle, true, true);
				Button ok = (Button) d.findViewById(R.id.bOK);
				ok.setOnClickListener(new ConfirmCloseClickListener(this, d));
				d.show();
				return false;
			}
		}

		// first run - no ads
		if (prefs.firstRun)
			return false;		
			
		return true;
	}
    
    /**
     * True only inside a fixed range of calendar dates; the PromoCode branch of launchFeature
     * shows its dialog only then.
     */
    public final boolean isPromoCodeAvailable() {
    	if (UiUtils.currentTimeMillis() > UiUtils.toMillis(1, 9, 2014) && UiUtils.isBefore(27, 9, 2014))
    		return true;
    	
    	return false;
    }
    
    /**
     * Shows an explanation dialog when the camera permission is missing and the dialog has not
     * been shown yet; its show, dismiss and button listeners take the flow on from there.
     */
    public final void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        	if (!permissionDialogShown) {
	        	final Dialog d = UiUtils.createDialog(this, 
						R.layout.dialog_app_permission2, R.style.Base_Dialog_NoTitle, true, false);
				
	        	d.setOnDismissListener(new CameraPermissionDismissListener(this));
	        	d.setOnShowListener(new CameraPermissionShowListener(this));
	        	
	        	Button ok = (Button) d.findViewById(R.id.butOK);
	        	if (ok != null)
	        		ok.setOnClickListener(new DialogDismissClickListener(this, d));
	        	
	        	d.show();
        	}
        }
    }
    
    public final boolean hasCameraPermission() { 
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }
    
    /**
     * Chooses the battery icon: charging outranks full, which outranks level. Each level icon
     * covers ten points, so 50 falls under > 45 and gets p50, 96 gets p100, and 5 or less gets the
     * warning icon.
     */
    public final void updateMenuIcons() {
		
		int imgBattery;
		
		if (isCharging)
			imgBattery = R.drawable.ic_bar_batt_charge;
		else if (isBatteryFull) 
			imgBattery = R.drawable.ic_bar_batt_full;
		else if (batteryLevel > 95)
			imgBattery = R.drawable.ic_bar_batt_p100;
		else if (batteryLevel > 85)
			imgBattery = R.drawable.ic_bar_batt_p90;
		else if (batteryLevel > 75)
			imgBattery = R.drawable.ic_bar_batt_p80;
		else if (batteryLevel > 65)
			imgBattery = R.drawable.ic_bar_batt_p70;
		else if (batteryLevel > 55)
			imgBattery = R.drawable.ic_bar_batt_p60; 
		else if (batteryLevel > 45)
			imgBattery = R.drawable.ic_bar_batt_p50;
		else if (batteryLevel > 35)
			imgBattery = R.drawable.ic_bar_batt_p40;
		else if (batteryLevel > 25)
			imgBattery = R.drawable.ic_bar_batt_p30;
		else if (batteryLevel > 15)
			imgBattery = R.drawable.ic_bar_batt_p20;
		else if (batteryLevel > 5)
			imgBattery = R.drawable.ic_bar_batt_p10;
		else
			imgBattery = R.drawable.ic_bar_batt_warn;

		setMenuIcon(R.id.menu_battery, imgBattery);
		
		if (theme == 2)
			setMenuIcon(R.id.menu_settings, R.drawable.ic_settings_white_24dp);
		else
			setMenuIcon(R.id.menu_settings, R.drawable.ic_settings_darkgrey_24dp);
		
		// Without a billing helper the purchase item is hidden; optionsMenu can still be null
		// before the menu is inflated.
		if (billingHelper == null && optionsMenu != null) {
    		MenuItem item = optionsMenu.findItem(R.id.menu_iap);
    		if (item != null)
    			item.setVisible(false);
    	}
		
		if (theme == 2)
			setMenuIcon(R.id.menu_iap, R.drawable.ic_shopping_cart_white_24dp);
		else
			setMenuIcon(R.id.menu_iap, R.drawable.ic_shopping_cart_dark_24dp);
		
		if (billingHelper == null && optionsMenu != null) {
    		MenuItem item = optionsMenu.findItem(R.id.menu_iap);
    		if (item != null)
    			item.setVisible(false);
    	}
		
		if (theme == 2) 
			setMenuIcon(R.id.menu_tellfriends, R.drawable.ic_message_white_24dp);
		else
			setMenuIcon(R.id.menu_tellfriends, R.drawable.ic_message_darkgrey_24dp);
	}
    
    /**
     * Starts the single torch loop unless one already runs. The loop reads lightState,
     * strobeMillis and touchMode on each pass, so changes of mode or speed take effect without a
     * restart; it ends when strobeThread no longer refers to it or when it is interrupted, and
     * switches the torch off as it leaves.
     */
    public final void startStrobeThread() {
    	if (strobeThread != null)
    		return;
    	
    	strobeThread = new Thread() {
    		@Override
            public void run() {
        		int sdk = Build.VERSION.SDK_INT;
        		
        		try {
        			Thread thisThread = Thread.currentThread();
        			boolean onOff = true;
        			int idx = 0;
        			
        			// Compared by identity: once onPause nulls the field, or a new thread is
        			// stored, this loop exits at its next check.
        			while (strobeThread == thisThread) {
        				
        				// sync
        				if (lightState == 0) {
        					// Light off: keep forcing the torch off and poll every 10 ms. onOff is
        					// reset so the next strobe starts with a flash, and idx is not
        					// advanced.
        					switchTorchOff(MainActivity.this, true);
                			Thread.sleep(10, 0);  
                			onOff = true; 
                			continue; 
        				} 
        				
        				// A positive half period alternates on and off on each pass.
        				if (strobeMillis > 0) {
        					if (onOff) {
	        					switchTorchOn(MainActivity.this, true);
	        				} else { 
	        					switchTorchOff(MainActivity.this, true);
	        				}
        				} else if (strobeMillis == -1) {
        					// -1, steady maximum: keep asserting on, without opening the camera.
        					switchTorchOn(MainActivity.this, false); 
        				} else if (strobeMillis == -2) {
        					// SOS: even steps are flashes and odd steps gaps, each timed by
        					// strobeDelays[idx].
        					if ((idx & 1) == 0) {
        						switchTorchOn(MainActivity.this, true);
        					} else { 
        						switchTorchOff(MainActivity.this, true);
        					}
        				} else {
        					// Any other value, such as the initial 0, holds the torch on with a
        					// 100 ms poll.
        					switchTorchOn(MainActivity.this, false);
        				}
        				
        				if (strobeMillis > 0) {
    	        			Thread.sleep(strobeMillis, strobeNanos);  
    	        		} else if (strobeMillis == -1) {
    	        			// In sync mode the steady branch loops without this 10 ms pause.
    	        			if (touchMode == 0) {	
    	        				Thread.sleep(10, 0);  
    	        			}
    	        		} else if (strobeMillis == -2) {
    	        			Thread.sleep(strobeDelays[idx]);
    	        		} else {
    	        			Thread.sleep(100, 0);  
    	        		}

        				onOff = !onOff;
        				
        				// idx advances on every pass in every mode except light off and wraps
        				// after 18 steps, so entering SOS resumes at wherever idx stands rather
        				// than at the first flash.
        				idx++;
        				idx %= 18;
            		}
        		} catch (InterruptedException e) {
        			// onPause interrupts the loop to cut a long sleep short; the torch is switched
        			// off here and once more below.
        			e.printStackTrace();
        			if (legacyTorch != null)
            		    legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF);
        			else if (torchController != null && sdk >= Build.VERSION_CODES.M)
	        			torchController.acquire();
        		}
        		
        		// Every way out of the loop ends with the torch switched off.
        		if (torchController != null) {
        			if (sdk >= Build.VERSION_CODES.M)
        				torchController.acquire();
        		} else if (legacyTorch != null) {
        			legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF); 
        		}
            }
        };

        // The torch is switched off before the new loop starts, so the loop begins from a known
        // off state.
        if (torchController != null) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        		torchController.acquire();
        } else if (legacyTorch != null)
        	legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF);
				        	
        strobeThread.setPriority(Thread.MAX_PRIORITY);
        strobeThread.start();
        strobeThread.setPriority(Thread.MAX_PRIORITY);
    }
    
    /**
     * Clears the saved light switch, touch mode and lock state and their fields. toggleFlash and
     * onResume call it when the flash cannot be used, so no later resume tries to restore an on
     * state.
     */
    public final void resetLightPrefs() {
    	SharedPreferences.Editor editor = prefs.editor;
    	if (editor != null) {
    		editor.putInt("light_switch", 0);
    		prefs.editor.commit();
    	}
    	editor = prefs.editor;
    	if (editor != null) {
    		editor.putInt("light_touchmode", 0);
    		prefs.editor.commit();
    	}
    	editor = prefs.editor;
    	if (editor != null) {
    		editor.putInt("lock_state", 0);
    		prefs.editor.commit();
    	}
    	
		touchMode = 0;
		lockState = 0;
		lightState = 0;
    }
    
    /**
     * The label is fixed text; only its colour follows the theme.
     */
    public final void updateStrobeLabel() {
		UiUtils.setTextView(this, R.id.txtStrobeSpeed, "STROBE");
		
		if (theme == 2) 
			UiUtils.setTextColor(this, R.id.txtStrobeSpeed, Color.LTGRAY);
		else
			UiUtils.setTextColor(this, R.id.txtStrobeSpeed, Color.DKGRAY);
	}
    
    /**
     * Shows or hides the dimming overlay. With darkeningState 1 it builds when needed a
     * translucent black bitmap the size of img_dark_frame, clears holes over the main switch,
     * compass, light indicator, lock, seek bar and, in adMode 1, the ad row, and places the
     * battery text beside the night vision button. Any other state hides both overlay views and
     * restores the theme background.
     */
    public final void updateDarkFrame(int darkeningState, boolean force) {
		ImageView imgDarkFrame = (ImageView) findViewById(R.id.img_dark_frame);
		
		if (imgDarkFrame == null)
			return;
		
		// Before layout the view measures 0 and nothing is drawn; the global-layout listener added
		// in onCreate calls this again once sizes exist.
		if (imgDarkFrame.getWidth() < 1)
			return;
		
		if (imgDarkFrame.getHeight() < 1)
			return;

		if (darkeningState == 1) {

			// regenerate on size change or when the ad row has to be cut out
			if (force || darkFrameBitmap == null || 
					(imgDarkFrame.getWidth() != darkFrameWidth) || 
					(imgDarkFrame.getHeight() != darkFrameHeight) || 
					(!adsLayoutDarkened && adManager.adMode == 1)){
				
				try {
					// Bitmap creation can fail, for example when memory runs short; the overlay
					// then stays as it was.
					darkFrameBitmap = Bitmap.createBitmap(
							imgDarkFrame.getWidth(), imgDarkFrame.getHeight(), Bitmap.Config.ARGB_8888);
				} catch (Exception e) {
					return;
				}
				
				darkFrameCanvas = new Canvas(darkFrameBitmap);
				darkFrameWidth = imgDarkFrame.getWidth();
				darkFrameHeight = imgDarkFrame.getHeight();

				darkFrameCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				// Black at alpha 120 on the dark theme and 160 on the light one.
				if (theme == 2)
					darkFrameCanvas.drawColor(Color.argb(120, 0, 0, 0));
				else
					darkFrameCanvas.drawColor(Color.argb(160, 0, 0, 0));
				
				Paint p = new Paint();
		        p.setFlags(Paint.ANTI_ALIAS_FLAG);
		       
				// With PorterDuff CLEAR every shape drawn below erases the fill to full
				// transparency, so the colours set before each shape do not change the result.
				if (theme == 2)
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				else 
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				
				p.setStyle(Paint.Style.FILL);
				
				if (theme == 2)
					p.setColor(Color.argb(200, 255, 255, 255));
				else
					p.setColor(Color.argb(140, 0, 0, 0));
				
				// cut out the items which stay visible
				RectF rect;

				int[] loc = { 0, 0 };
				
				// step1 - main switch
				int radius;
				// The hole's radius is half the larger side of the button; the outer circle adds 3
				// px, so a 96 px button gets a 51 px hole.
				radius = Math.max(findViewById(R.id.butMainSwitch).getWidth(), 
						findViewById(R.id.butMainSwitch).getHeight()); 
				
				UiUtils.getRelativeLocation(this, R.id.butMainSwitch, R.id.img_dark_frame, loc);
			    
				p.setColor(Color.argb(180, 0, 0, 0));
			    darkFrameCanvas.drawCircle(
			    		loc[0] + findViewById(R.id.butMainSwitch).getWidth() / 2F, 
			    		loc[1] + findViewById(R.id.butMainSwitch).getHeight() / 2F, 
			    		3 + radius / 2F, p);
			    
				p.setColor(Color.argb(140, 0, 0, 0));
			    darkFrameCanvas.drawCircle(
			    		loc[0] + findViewById(R.id.butMainSwitch).getWidth() / 2F, 
			    		loc[1] + findViewById(R.id.butMainSwitch).getHeight() / 2F, 
			    		radius / 2F, p);
			    
			    // step2 - compass
			    if (orientation.hasSensors()) {
				    // The compass hole is cut only when sensors exist, the same test refreshUi
				    // uses to show it, with 6 px of margin.
				    radius = Math.max(findViewById(R.id.butCompass).getWidth(), 
							findViewById(R.id.butCompass).getHeight()); 
					
					UiUtils.getRelativeLocation(this, R.id.butCompass, R.id.img_dark_frame, loc);
					
					p.setColor(Color.argb(180, 0, 0, 0));
				    darkFrameCanvas.drawCircle(
				    		loc[0] + findViewById(R.id.butCompass).getWidth() / 2F, 
				    		loc[1] + findViewById(R.id.butCompass).getHeight() / 2F, 
				    		6 + radius / 2F, p);
				    
					p.setColor(Color.argb(140, 0, 0, 0));
				    darkFrameCanvas.drawCircle(
				    		loc[0] + findViewById(R.id.butCompass).getWidth() / 2F, 
				    		loc[1] + findViewById(R.id.butCompass).getHeight() / 2F, 
				    		3 + radius / 2F, p);
			    }

			    // step3 - light indicator
				radius = Math.max(findViewById(R.id.imgLightIndicator).getWidth(), 
						findViewById(R.id.imgLightIndicator).getHeight()); 
				
				// The light indicator's hole is a third of its larger side, so only its centre
				// shows: 90 px gives a 30 px radius.
				UiUtils.getRelativeLocation(this, R.id.imgLightIndicator, R.id.img_dark_frame, loc);
				
				p.setColor(Color.argb(180, 0, 0, 0));
			    darkFrameCanvas.drawCircle(
			    		loc[0] + findViewById(R.id.imgLightIndicator).getWidth() / 2F, 
			    		loc[1] + findViewById(R.id.imgLightIndicator).getHeight() / 2F, 
			    		radius / 3F, p);
			    
				p.setColor(Color.argb(140, 0, 0, 0));
			    darkFrameCanvas.drawCircle(
			    		loc[0] + findViewById(R.id.imgLightIndicator).getWidth() / 2F, 
			    		loc[1] + findViewById(R.id.imgLightIndicator).getHeight() / 2F, 
			    		radius / 3F, p);
			    
			    // step4 - screen locker
				UiUtils.getRelativeLocation(this, R.id.butScreenLocker, R.id.img_dark_frame, loc);
				
				// The lock gets a rounded rectangle 5 px larger on every side with 5 px corners.
				p.setColor(Color.argb(180, 0, 0, 0));
				rect = new RectF(
						loc[0] - 5, loc[1] - 5, 
						loc[0] + findViewById(R.id.butScreenLocker).getWidth() + 5, 
						loc[1] + findViewById(R.id.butScreenLocker).getHeight() + 5);
				darkFrameCanvas.drawRoundRect(
						rect, 5, 5, p);
			    
				p.setColor(Color.argb(140, 0, 0, 0));
				rect = new RectF(
						loc[0] - 2, loc[1] - 2, 
						loc[0] + findViewById(R.id.butScreenLocker).getWidth() + 2, 
						loc[1] + findViewById(R.id.butScreenLocker).getHeight() + 2);
				darkFrameCanvas.drawRoundRect(
						rect, 5, 5, p);

				// In adMode 1 the ad row is cleared across its full width, and adsLayoutDarkened
				// records that so the rebuild test above stops firing for that reason.
				if (adManager.adMode == 1) {
					
					adsLayoutDarkened = true;
					
					View ads = findViewById(R.id.ads_layout);
					
					UiUtils.getRelativeLocation(this, R.id.ads_layout, R.id.img_dark_frame, loc);
					
					RectF rectangle = new RectF(
							0, loc[1], 
							ads.getWidth(), loc[1] + ads.getHeight());
			
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					
					darkFrameCanvas.drawRect(rectangle, p);
				}
				
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			
				// seekbar
				View seek = findViewById(R.id.sbrStrobe);
				
				// The seek bar's hole is a rounded rectangle 3 px larger on each side with 9 px
				// corners, enclosing the 1 px one drawn first.
				UiUtils.getRelativeLocation(this, R.id.sbrStrobe, R.id.img_dark_frame, loc);
				
				rect = new RectF(
					loc[0] - 1, loc[1] - 1, 
					loc[0] + seek.getWidth() + 1, 
					loc[1] + seek.getHeight() + 1);
				
				darkFrameCanvas.drawRoundRect(rect, 9, 9, p);
			    
				rect = new RectF(
			    	loc[0] - 3, loc[1] - 3, 
			    	loc[0] + seek.getWidth() + 3, 
			    	loc[1] + seek.getHeight() + 3);
				p.setColor(Color.argb(200, 0, 0, 0));
				
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				
				darkFrameCanvas.drawRoundRect(rect, 9, 9, p);
				
		        // The bitmap is set only inside the rebuild branch; an unchanged size keeps the
		        // image already on the view.
		        imgDarkFrame.setImageBitmap(darkFrameBitmap);
			}
		}
		
		if (darkeningState == 1) {
			// Visibility is checked first so views already in the wanted state are not touched
			// again.
			if (!UiUtils.isShown(this, R.id.img_dark_frame))
				UiUtils.showView(this, R.id.img_dark_frame);
				
			if (!UiUtils.isShown(this, R.id.overlay_dark_frame))
				UiUtils.showView(this, R.id.overlay_dark_frame);
			
			// place the battery status next to the night vision button
			int[] loc = { 0, 0 };
			
			UiUtils.getRelativeLocation(this, R.id.butNightVision, R.id.img_dark_frame, loc);
	
	        int butNightVisionHeight = 0;
	        
			View butNightVision = findViewById(R.id.butNightVision);
			if (butNightVision != null)
				butNightVisionHeight = butNightVision.getHeight();
			
	        int batteryStatusHeight = 0;
	        
			View txtBatteryStatus = findViewById(R.id.overlay_dark_frame_batterystatus);
			if (txtBatteryStatus != null)
				batteryStatusHeight = txtBatteryStatus.getHeight();
			
			int top;
			// Example: a 120 px button and an 80 px status block leave 40, so the block starts 20
			// px below the button's top and is centred. If the block is taller, it starts a third
			// of the button's height down instead.
			int space = butNightVisionHeight - batteryStatusHeight;
			
			if (space >= 0) {
				top = loc[1] + (space) / 2;
			} else {
				top = loc[1] + (butNightVisionHeight / 3);
			}
			
	        ViewGroup layout = (ViewGroup) findViewById(R.id.overlay_dark_frame_batterystatus);
	        if (layout != null) {
	            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
	            // Set only on a change: setLayoutParams asks for a layout pass, whose global-layout
	            // callback (DarkeningLayoutListener) calls this again, endlessly.
	            if (marginParams.topMargin != top || marginParams.leftMargin != 10) {
	            marginParams.setMargins(10, top, 10, 10);
	            layout.setLayoutParams(marginParams);
	            }
	        }
	        
	        // Darkened mode always uses the dark background, whatever the theme.
	        setBackgroundColor(ColorUtils.rgb(40, 40, 40));
		} else {
			if (!UiUtils.isHidden(this, R.id.img_dark_frame))
				UiUtils.hideView(this, R.id.img_dark_frame);
			
			if (!UiUtils.isHidden(this, R.id.overlay_dark_frame))
				UiUtils.hideView(this, R.id.overlay_dark_frame);
			
			// ui background
			if (theme == 2) {
				setBackgroundColor(ColorUtils.rgb(40, 40, 40));				
			} else {
				setBackgroundColor(ColorUtils.rgb(238, 238, 238));
			}
		}

	}
    
	/**
	 * Shows the green bulb on or off. Unless forced, a call asking for the image already shown
	 * returns at once.
	 */
	public final void updateLightIndicator(boolean power, boolean force) {
	    ImageView imageView = (ImageView) findViewById(R.id.imgLightIndicator);
	    if (imageView == null)
	    	return;
	    
	    if (!force) {
	    	if (power == lightIndicatorOn)
	    		return;
    	}
        
    	if (!power) 
            imageView.setImageResource(R.drawable.ic_greenbulb_off);
    	
        if (power) 
            imageView.setImageResource(R.drawable.ic_greenbulb_on);

        lightIndicatorOn = power;
    }
    
    /**
     * Sets the lock icon for state 1 or 4 (closed), 2 (warning), 0 or 3 (open, themed); other
     * values leave the image. Then enables or disables the controls and menus to match.
     */
    public final void updateLockButton(int state, int darkeningState) {
    	ImageButton lockButton = (ImageButton) findViewById(R.id.butScreenLocker);
    	if (lockButton == null)
            return;
    	
    	switch (state) {
			case 1:
				lockButton.setImageResource(R.drawable.ic_scr_lockclose);
		    	break;
			case 2:
		    	lockButton.setImageResource(R.drawable.ic_scr_lockwarn);
		    	break;
		    case 3:
		    case 0: 
		    	if (theme == 2)
		    		lockButton.setImageResource(R.drawable.ic_scr_lockopen_d);
		    	else
		    		lockButton.setImageResource(R.drawable.ic_scr_lockopen);
		    	break;
		    case 4:
		    	lockButton.setImageResource(R.drawable.ic_scr_lockclose);
		    	break;
		}
    	
    	// Feature buttons and the settings, share and purchase menus are disabled when locked or
    	// darkened. The main switch, max, SOS and seek bar are disabled only by the lock, so the
    	// light stays controllable under the overlay.
    	int frameState = 1;
    	
    	if (state == 1 || darkeningState == 1)
    		frameState = 0;

    	((ImageButton) findViewById(R.id.butWhiteBulb)).setEnabled(frameState == 1);
    	((ImageButton) findViewById(R.id.butColorBulb)).setEnabled(frameState == 1);
    	((ImageButton) findViewById(R.id.butFanslight)).setEnabled(frameState == 1);
    	((ImageButton) findViewById(R.id.butNightVision)).setEnabled(frameState == 1);
    	((ImageButton) findViewById(R.id.butColorTrans)).setEnabled(frameState == 1);
		((ImageButton) findViewById(R.id.butLighthouse)).setEnabled(frameState == 1); 
		((ImageButton) findViewById(R.id.butEmergencyStrobe)).setEnabled(frameState == 1); 
		((ImageButton) findViewById(R.id.butDiscoStrobe)).setEnabled(frameState == 1);
		((ImageButton) findViewById(R.id.butSignalingMode)).setEnabled(frameState == 1);
		
		setMenuEnabled(R.id.menu_settings, frameState == 1);
		setMenuEnabled(R.id.menu_tellfriends, frameState == 1);
		setMenuEnabled(R.id.menu_iap, frameState == 1);
		
    	((ImageButton) findViewById(R.id.butMainSwitch)).setEnabled(state != 1);
    	((ImageButton) findViewById(R.id.butStrobeMax)).setEnabled(state != 1);
    	((ImageButton) findViewById(R.id.butSOS)).setEnabled(state != 1);
    	
    	if (strobeSeekBar != null)
    		strobeSeekBar.setEnabled(state != 1);
		
    	// Only the locked state pulses; every other state removes the animation.
    	if (state == 1) {
    		ImageButton butScreenLocker = (ImageButton) findViewById(R.id.butScreenLocker);
	    	// pulse the lock image
	    	ScaleAnimation an = new ScaleAnimation(0.82f, 1.07f, 0.82f, 1.07f,
	        		Animation.RELATIVE_TO_SELF, 0.5f, 
	        		Animation.RELATIVE_TO_SELF, 0.5f);
	
	        an.setDuration(750);
	        // REVERSE makes the icon pulse between 0.82 and 1.07 scale, 750 ms
	        // each way.
	        an.setRepeatCount(Animation.INFINITE);
	        an.setFillAfter(false);
	        an.setRepeatMode(Animation.REVERSE); 
	        
	        butScreenLocker.startAnimation(an); 
	    } else {
	        ((ImageButton) findViewById(R.id.butScreenLocker)).setAnimation(null); 
	    }
	}
    
	/**
	 * Only trigger 1 shows the on image; 0, 2 and any other value show the idle image for the
	 * theme.
	 */
	public final void updateMainSwitchImage(int trigger) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.butMainSwitch);
	    if (imageButton == null) 
	        return;

	    if (trigger == 1) {
	    	if (theme == 2)
	    		imageButton.setImageResource(R.drawable.main_switch_on_d);
	    	else
	    		imageButton.setImageResource(R.drawable.main_switch_on);
	    } else if (trigger == 0) {
	    	if (theme == 2)
	    		imageButton.setImageResource(R.drawable.btn_main_switch_d);
	    	else
	    		imageButton.setImageResource(R.drawable.btn_main_switch);
		} else { 
			if (theme == 2)
				imageButton.setImageResource(R.drawable.btn_main_switch_d);
			else
				imageButton.setImageResource(R.drawable.btn_main_switch);
		} 
	}

	/**
	 * 1 shows the red icon and 0 the themed grey or white one; any other value leaves the image
	 * unchanged.
	 */
	public final void updateSosImage(int trigger) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.butSOS);
        if (imageButton == null)
            return;

        switch (trigger) {
            case 0:
                if (theme == 2)
                	imageButton.setImageResource(R.drawable.ic_warning_white_30dp);
                else
                	imageButton.setImageResource(R.drawable.ic_warning_grey_30dp);
                break; 
            case 1:
            	imageButton.setImageResource(R.drawable.ic_warning_red_30dp);
                break;
        }
    }
	
	/**
	 * 1 and 2 share the pressed image, but only 1 pulses; 0 and 2 have no animation.
	 */
	public final void updateSignalingImage(int trigger) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.butSignalingMode);
	    if (imageButton == null) 
	        return;

	    switch (trigger) {
		    case 0:
		    	if (theme == 2)
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode_d);
		    	else
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode);
		        break;  
		    case 1: 
		    	if (theme == 2)
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode_p_d);
		    	else
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode_p);
		        break;
		    case 2: 
		    	if (theme == 2)
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode_p_d);
		    	else
		    		imageButton.setImageResource(R.drawable.ic_scr_touchmode_p);
		        break;
	    }
	    
	    if (trigger == 0 || trigger == 2) {
	    	imageButton.setAnimation(null);
	    } else {
	    	// pulse the signaling image
	    	ScaleAnimation an = new ScaleAnimation(0.82f, 1f, 0.82f, 1f,
	        		Animation.RELATIVE_TO_SELF, 0.5f, 
	        		Animation.RELATIVE_TO_SELF, 0.5f);
	
	        an.setDuration(750);
	        an.setRepeatCount(Animation.INFINITE);
	        an.setFillAfter(false);
	        an.setRepeatMode(Animation.REVERSE); 
	        
	        imageButton.startAnimation(an); 
	    }
	}
    
	/**
	 * When locked, a press that lands outside the lock button's bounds shows the lock hint. The
	 * event is still passed on; the disabled state set by updateLockButton keeps the other
	 * controls from reacting.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {  
    	if (lockState == 0)
            return super.dispatchTouchEvent(ev);
    		
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
        	
        	ImageButton lockButton = (ImageButton) findViewById(R.id.butScreenLocker);
			
        	int[] loc = new int[2];
        	lockButton.getLocationOnScreen(loc);
        	
            int x = loc[0];
            int y = loc[1];
            int right = x + lockButton.getWidth();
            int bottom = y + lockButton.getHeight();
            
            // touch outside the lock button
            if(ev.getX() > right || 
            		ev.getX() < x || 
            		ev.getY() > bottom || 
            		ev.getY() < y) {
            	
            	handleLockTap();
            }
        }
        
        return super.dispatchTouchEvent(ev);
    }
    
	/**
	 * Request codes: 1 feature screens and 10 settings clear the launch guard, 2 also offers the
	 * share dialog, 31 goes to billing. super runs last in every case.
	 */
	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == 1)
			launchingActivity = 0;
		
		if (requestCode == 2) {
			launchingActivity = 0;
			// Code 2 comes from the fan light screen started without an interstitial or premium;
			// on return the fans variant of the share dialog is offered unless the activity is
			// finishing.
			TellFriendsDialog dialog = tellFriendsDialog;
			if (!dialog.context.isFinishing())
				dialog.showWithLayout(false, R.layout.dialog_app_tellfriends_fans);
		}
		
		if (requestCode == 10) {
			launchingActivity = 0;
		}
		
		if (requestCode == 31) {
			// Any exception from the billing helper is dropped, so the result still reaches super.
			ActivityResultHandler iab = billingHelper;
			try {
				iab.handleResult(requestCode, resultCode, intent);
			} catch (Exception e) {
			}
		}
		
        super.onActivityResult(requestCode, resultCode, intent);
    }
	
	/**
	 * Presses within 800 ms of onResume are ignored. Otherwise, in order: offer premium if not
	 * bought, then the share prompt if due, then switch off a lit normal-mode light. Only when
	 * none applies does the default back action run.
	 */
	@Override
	public void onBackPressed() {
		if (Math.abs(SystemClock.elapsedRealtime() - resumeTime) < 800)
			return;
		
		boolean captured = true;
		
		BillingHelper iab = billingHelper;
		
		boolean premiumShown = false;
		
		// offer premium if not purchased yet
		if (iab != null && !iab.isPurchased("premium")) {
			PremiumCheckRunnable closeRunnable = new PremiumCheckRunnable(this, this);
			premiumShown = premiumDialog.showIfAllowed(R.layout.d_premium, 0, true, 
					closeRunnable, billingHelper.getPrice("premium"));
		}
		
		if (!premiumShown && !tellFriendsDialog.showIfDue(0, true, false)) {
			if (lightState == 1 && touchMode == 0)
				toggleFlash(false);
			else
				captured = false;
		}

        if (!captured) 
        	super.onBackPressed();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the English locale that onCreate set, after super has applied the new
        // configuration.
        super.onConfigurationChanged(newConfig);
        
        UiUtils.setLocale(this, "en");
    }
	
	/**
	 * setContentView must precede the ad banner, seek bar and listener wiring, which all look up
	 * views. The state written to preferences here is read back in onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
       
		super.onCreate(savedInstanceState);
		
		setTitle("");
	
		// putIntIfAbsent keeps values saved by earlier runs and only fills gaps.
		prefs.putIntIfAbsent("light_switch", 0);
		prefs.putIntIfAbsent("light_touchmode", 0);
		prefs.putIntIfAbsent("strobe_frequency_bar", 10);
		prefs.putIntIfAbsent("lock_state", 0);
		prefs.putIntIfAbsent("gui_whitebulb_seekbar_val", 100);
		prefs.putIntIfAbsent("gui_colorbulb_seekbar_val", 50);
		prefs.putIntIfAbsent("gui_colortrans_seekbar_val", 50);
		prefs.putIntIfAbsent("gui_lighthouse_seekbar_val", 50);
		prefs.putIntIfAbsent("gui_emergency_seekbar_val", 50);
		prefs.putIntIfAbsent("gui_fanlight_seekbar_val", 7);
		prefs.putIntIfAbsent("gui_disco_seekbar_val", 80);
		prefs.putIntIfAbsent("gui_screen_flash_val", 0);
		prefs.putIntIfAbsent("gui_screen_emergency_val", 1);
		prefs.putIntIfAbsent("gui_screen_colortrans_val", 5);
		prefs.putIntIfAbsent("gui_nv_light_val", 0);
		prefs.putIntIfAbsent("gui_nv_filter_type_val", 1);
		prefs.putIntIfAbsent("gui_nv_filter_mono_val", 1);
		prefs.putIntIfAbsent("gui_nv_filter_spain_val", 100);
		prefs.putIntIfAbsent("gui_nv_sensitivity", 50);
		prefs.putIntIfAbsent("gui_nv_alg_val2", 0);
		
		// orientation
		OrientationSensor.SensorConfig config = new OrientationSensor.SensorConfig();
		config.magEnabled = true;
		config.magSmoothing = 0.87f;
		config.listener = sensorTick;
		
		// Rebuilt on every create, started in onResume and stopped in onPause.
		orientation = new OrientationSensor(this, config);
		
		// always use english locale
        UiUtils.setLocale(this, "en");
		
		setContentView(R.layout.a_framework);
		
		// Exactly one of the two torch objects is non-null, chosen by API level; the rest of the
		// class branches on which one exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			torchController = new TorchController(this);
			legacyTorch = null;
		} else {
			legacyTorch = new LegacyTorch(this, 0);
			torchController = null;
		}

		delayedTask = new DelayedTask(this);
		
		AppWidget.sendClear(this);
		
		// The rate and premium dialogs share the prefix SimpleRate, while the share dialog uses
		// its own.
		rateDialog = new RateDialog(this, prefs, tracker, 0, false);
		rateDialog.prefix = "SimpleRate";
		rateDialog.launchThreshold = 21;
		rateDialog.layoutId = R.layout.dialog_app_feedback_v5;
		rateDialog.iconId = R.drawable.ic_star_fans;
		rateDialog.appName = "Amazing Flashlight";
		
		tellFriendsDialog = new TellFriendsDialog(this, prefs, tracker, true);
		tellFriendsDialog.prefix = "SimpleRateWhatsApp";
		tellFriendsDialog.launchThreshold = 23;
		tellFriendsDialog.layoutId = R.layout.dialog_app_tellfriends_v4;
		tellFriendsDialog.iconId = R.drawable.ic_highlight_white_48dp;
		tellFriendsDialog.appName = "Amazing Flashlight";
		tellFriendsDialog.message = "Check out this awesome flashlight app for sports fans:";
		
		premiumDialog = new PremiumDialog(this, prefs);
		premiumDialog.prefix = "SimpleRate";
		premiumDialog.launchThreshold = 29;

		promoStore = new PromoStore(this, prefs);
		
		billingParams = new BillingHelper.BillingParams();
		billingParams.prefs = prefs;
		billingParams.debug = true;
		billingParams.thankYouMessage = "You aro PRO! Thank you.";
		billingParams.skus = Arrays.asList(new String[] { "premium" });
		billingParams.listener = billingListener;
		billingParams.keys = Arrays.asList(new String[] {
			"01F06B41E36B66CA7673C9124BAEF725FB3909173B30E357EAFAEBAEFD8BC7C35FE24222645B5C5AE21143C3C7F81A61B9E8D2B81BAB154CF1660EEA4885845529B7EA5BE114401A41"
		});
		billingParams.verbose = true;
		
		// If the helper cannot be set up the field keeps its previous value, null on a first
		// create, which hides the purchase menu and skips the billing paths.
		try {
			billingHelper = new BillingHelper(this, billingParams, false);
		} catch (IabException e) {
		}

		// initialize ads
		adManager = new AdManager(adBannerListener,
				this, prefs, adsDisabled(), 2, 
				"0182182FAD6AEA2C200BC07B9DF18CBCC4A4912FC82D61FDE047E5EBD83BB5912676EFEBBD7B5F130D9F2FFDE1D0BB308E70FEFB8C4CCB72E550884A77DF5A3419665761E15CEE242D", 
				"01166559E215720AA631CD135547EA33A6724A7C18AEC949ACE4E98E3D6EF5C99E528C56339657805A8DFE600C6FBAE3D21E246B96527587C60BA57F5884A4B6E002A21A552FDE8537", 
				62, false);
		// adsDisabled was evaluated in the constructor call above, so the premium, promo and
		// first-run state at this moment is what AdManager receives.
		adManager.setStyle(new AdManager.AdBannerStyle(ColorUtils.rgb(255, 198, 0), 5, 0, 0, 0));
		
		// banner
		AdManager ads = adManager;
		// The banner is added to ads_layout with params for whichever of three container types it
		// is; for each type the container height comes from getBannerHeight(2, 4, ...) and its
		// minimum from getBannerHeight(2, 3, ...).
		if (ads.adsEnabled) {
			ads.prepareBanner();
			ads.bannerView = new AdView(ads.context);
			ads.bannerView.setAdSize(AdSize.SMART_BANNER);
			// If unscrambleV1 yields null, the banner view is created but never attached or
			// loaded.
			if (AppUtils.unscrambleV1("0182182FAD6AEA2C200BC07B9DF18CBCC4A4912FC82D61FDE047E5EBD83BB5912676EFEBBD7B5F130D9F2FFDE1D0BB308E70FEFB8C4CCB72E550884A77DF5A3419665761E15CEE242D") == null) {
				ads.prepareBanner();
			} else {
				ads.bannerView.setAdUnitId(AppUtils.unscrambleV1("0182182FAD6AEA2C200BC07B9DF18CBCC4A4912FC82D61FDE047E5EBD83BB5912676EFEBBD7B5F130D9F2FFDE1D0BB308E70FEFB8C4CCB72E550884A77DF5A3419665761E15CEE242D"));
				ads.bannerView.setAdListener(new BannerAdListener(ads));
				ads.setStyle(ads.style);
				
				ViewGroup adsBackground = (ViewGroup) ((Activity) ads.context).findViewById(R.id.ads_layout);
				if (adsBackground != null)
					adsBackground.setBackgroundColor(Color.TRANSPARENT);
				
				int extraHeight = ads.style.margin;
				ViewGroup adsLayout = (ViewGroup) ((Activity) ads.context).findViewById(R.id.ads_layout);
				if (adsLayout instanceof LinearLayout) {
					LinearLayout layout = (LinearLayout) adsLayout;
					adsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ads.getBannerHeight(2, 4, 0, extraHeight)));
					adsLayout.setMinimumHeight(ads.getBannerHeight(2, 3, 0, extraHeight));
					layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ads.bannerView.setLayoutParams(params);
					layout.addView(ads.bannerView);
					ads.bannerLayoutId = R.id.ads_layout;
				}
				if (adsLayout instanceof FrameLayout) {
					FrameLayout layout = (FrameLayout) adsLayout;
					adsLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ads.getBannerHeight(2, 4, 0, extraHeight)));
					adsLayout.setMinimumHeight(ads.getBannerHeight(2, 3, 0, extraHeight));
					ads.bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
					layout.addView(ads.bannerView);
					ads.bannerLayoutId = R.id.ads_layout;
				}
				if (adsLayout instanceof RelativeLayout) {
					RelativeLayout layout = (RelativeLayout) adsLayout;
					adsLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ads.getBannerHeight(2, 4, 0, extraHeight)));
					adsLayout.setMinimumHeight(ads.getBannerHeight(2, 3, 0, extraHeight));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					ads.bannerView.setLayoutParams(params);
					layout.addView(ads.bannerView);
					ads.bannerLayoutId = R.id.ads_layout;
				}
				ads.loadBanner();
			}
		}
		
		// interstitial
		ads = adManager;
		// The interstitial is created and its first load started here; onResume loads again each
		// time.
		if (ads.adsEnabled) {
			ads.interstitial = new InterstitialAd(ads.context);
			ads.interstitial.setAdUnitId(AppUtils.unscrambleV1("01166559E215720AA631CD135547EA33A6724A7C18AEC949ACE4E98E3D6EF5C99E528C56339657805A8DFE600C6FBAE3D21E246B96527587C60BA57F5884A4B6E002A21A552FDE8537"));
			ads.interstitial.setAdListener(new InterstitialAdListener(ads));
			ads.loadInterstitial();
		}
		
		// ads request configuration
		ads = adManager;
		if (ads.adsEnabled) {
			int audience = ads.audience;
			// Audience 1 marks requests child-directed and under the age of consent with rating G;
			// 2 clears both tags with rating T; 3 sets rating T only. Other values keep the
			// current request configuration, and initialize runs after it is set.
			if (audience == 1) {
				MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
						.setTagForChildDirectedTreatment(1).setTagForUnderAgeOfConsent(1).setMaxAdContentRating("G")
						.build());
			} else if (audience == 2) {
				MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
						.setMaxAdContentRating("T").setTagForChildDirectedTreatment(0).setTagForUnderAgeOfConsent(0)
						.build());
			} else if (audience == 3) {
				MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
						.setMaxAdContentRating("T").build());
			}
			MobileAds.initialize(ads.context, new AdsInitListener(ads));
		}
		
		SharedPreferences.Editor editor;
		
		// A new activity always starts unlocked: any saved lock state is cleared.
		if (prefs.getInt("lock_state", 0) != 0) {
			editor = prefs.editor;
			if (editor != null) {
				editor.putInt("lock_state", 0);
				prefs.editor.commit();
			}
		}
		
		// pref_startup_mode with camera permission saves the light as on, otherwise as off. Touch
		// mode is reset either way, and the strobe bar goes back to 10 (steady) unless
		// pref_strobe_remember is set.
		boolean blinker = prefs.getBoolean("pref_startup_mode", false);
		boolean remember = prefs.getBoolean("pref_strobe_remember", false);
		
		if (blinker && hasCameraPermission()) {
			// reset touch mode
			if (prefs.getInt("light_touchmode", 0) != 0) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("light_touchmode", 0);
					prefs.editor.commit();
				}
			}
			// set on mode
			if (prefs.getInt("light_switch", 0) != 1) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("light_switch", 1);
					prefs.editor.commit();
				}
			}
			// set frequency mode
			if (!remember && prefs.getInt("strobe_frequency_bar", 0) != 10) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("strobe_frequency_bar", 10);
					prefs.editor.commit();
				}
			}
		} else {
			// reset touch mode
			if (prefs.getInt("light_touchmode", 0) != 0) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("light_touchmode", 0);
					prefs.editor.commit();
				}
			}
			// set off mode
			if (prefs.getInt("light_switch", 0) != 0) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("light_switch", 0);
					prefs.editor.commit();
				}
			}
			// set frequency mode
			if (!remember && prefs.getInt("strobe_frequency_bar", 0) != 10) {
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("strobe_frequency_bar", 10);
					prefs.editor.commit();
				}
			}
		}
		
		Bundle extras = getIntent().getExtras();
		
	    if (extras != null) {
			// A launch from the widget, detected by a Caller extra containing Widget, forces the
			// light off and the bar to 10 even when remember is set.
			String callerActivity = extras.getString("Caller");
			
			// started from widget
			if (callerActivity != null && callerActivity.contains("Widget")) {
				// set off mode
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("light_switch", 0);
					prefs.editor.commit();
				}
				// set frequency mode
				editor = prefs.editor;
				if (editor != null) {
					editor.putInt("strobe_frequency_bar", 10);
					prefs.editor.commit();
				}
			}
		}
	    
		// A first run always starts dark, even in startup mode.
		if (prefs.firstRun) {
			// set off mode
			editor = prefs.editor;
			if (editor != null) {
				editor.putInt("light_switch", 0);
				prefs.editor.commit();
			}
		}
		
		strobeSeekBar = (BubbleSeekBar) findViewById(R.id.sbrStrobe);
		
		strobeSeekBar.setCustomSectionTextArray(new StrobeSectionTextArray(this));
		 
		strobeSeekBar.setProgress(10.0F);
		
		strobeSeekBar.setOnProgressChangedListener(new StrobeFrequencyBarListener(this));
		
		// Out-of-range saved values fall back to 10 at both ends. The bar value times ten feeds
		// setStrobeFrequency, so 10 gives 100 (steady maximum), 1 gives 10 (about 0.64 Hz, 784 ms
		// half period) and 0 gives SOS.
		strobeBarValue = prefs.getInt("strobe_frequency_bar", 0);
		
		if (strobeBarValue > 10) 
	        strobeBarValue = 10;
		
		if (strobeBarValue < 0) 
			strobeBarValue = 10;
        
		setStrobeFrequency(strobeBarValue * 10);
		
        strobeSeekBar.setProgress(strobeBarValue);
		
        ImageButton butScreenLocker;
        ImageButton butDiscoStrobe;
        ImageButton butMaxStrobe;
        ImageButton butWhiteBulb;
		ImageButton butColorBulb;
		ImageButton butColorTrans; 
	    ImageButton butLighthouse;
	    ImageButton butEmergencyStrobe; 
	    ImageButton butMainSwitch;  
	    ImageButton butSOS;
	    ImageButton butNightVision;
	    ImageButton butFanlight;
	    ImageButton butCompassPointer;
	    ImageButton butSignalingMode;

        butScreenLocker = (ImageButton) findViewById(R.id.butScreenLocker);
    	butScreenLocker.setOnClickListener(new ScreenLockerClickListener(this));
        
    	butDiscoStrobe = (ImageButton) findViewById(R.id.butDiscoStrobe);
    	butDiscoStrobe.setOnClickListener(new DiscoStrobeClickListener(this));
    	
    	butSOS = (ImageButton) findViewById(R.id.butSOS);
    	butSOS.setOnClickListener(new SosButtonClickListener(this));
    	updateSosImage(0);
    	
    	butMaxStrobe = (ImageButton) findViewById(R.id.butStrobeMax);
    	butMaxStrobe.setOnClickListener(new StrobeMaxClickListener(this));
    	
    	butWhiteBulb = (ImageButton) findViewById(R.id.butWhiteBulb);
    	butWhiteBulb.setOnClickListener(new WhiteBulbClickListener(this));
    	
    	butColorBulb = (ImageButton) findViewById(R.id.butColorBulb);
    	butColorBulb.setOnClickListener(new ColorBulbClickListener(this));
        
	    butColorTrans = (ImageButton) findViewById(R.id.butColorTrans);
	    butColorTrans.setOnClickListener(new ColorTransClickListener(this));
	    
	    butLighthouse = (ImageButton) findViewById(R.id.butLighthouse);
	    butLighthouse.setOnClickListener(new LighthouseClickListener(this)); 
	    
	    butEmergencyStrobe = (ImageButton) findViewById(R.id.butEmergencyStrobe);
	    butEmergencyStrobe.setOnClickListener(new EmergencyStrobeClickListener(this)); 
	    
	    butMainSwitch = (ImageButton) findViewById(R.id.butMainSwitch);
	    butMainSwitch.setOnClickListener(new MainSwitchClickListener(this));  
	 	
	 	butMainSwitch.setOnTouchListener(new MainSwitchTouchListener(this));
	    
	 	butNightVision = (ImageButton) findViewById(R.id.butNightVision);
	 	butNightVision.setOnClickListener(new NightVisionClickListener(this));
		
	 	butFanlight = (ImageButton) findViewById(R.id.butFanslight);
	 	butFanlight.setOnClickListener(new FanlightClickListener(this));
	 	
	 	// Gives the lock button and dependent controls their unlocked look before onResume redraws
	 	// them.
	 	updateLockButton(0, 0);
	    
	    butCompassPointer = (ImageButton) findViewById(R.id.butCompassPointer);
	    
	    butCompassPointer.setOnClickListener(new CompassPointerClickListener(this));
	    
	    butCompassPointer.setOnLongClickListener(new CompassPointerLongPressListener(this));
	    
	    butSignalingMode = (ImageButton) findViewById(R.id.butSignalingMode);
	    
	    butSignalingMode.setOnClickListener(new ModeToggleClickListener(this));
	    
	    ImageView imgDarkFrame = (ImageView) findViewById(R.id.img_dark_frame);
	    
	    imgDarkFrame.setOnTouchListener(new NoOpTouchListener(this));
	    imgDarkFrame.setEnabled(false);
	    imgDarkFrame.setFocusable(false);
	    
	    // reposition dark frame
		imgDarkFrame.getViewTreeObserver().addOnGlobalLayoutListener(new DarkeningLayoutListener(this));
    }
	
    /**
     * updateMenuIcons runs after inflation so the battery, settings, purchase and share items
     * exist when their icons are set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { 
    	getMenuInflater().inflate(R.menu.main, menu);
    	boolean result = super.onCreateOptionsMenu(menu);  
    	
    	updateMenuIcons();
    	
    	return result;
    }
    
	/**
	 * Disposes the billing helper field by field: the service is unbound if bound, unbind errors
	 * are ignored, and the context, service, listener and params references are cleared. The
	 * static field is nulled before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		BillingHelper iab = billingHelper;
		if (iab != null) {
			if (iab.debugLog)
				Log.d("IabHelper", "Disposing.");
			iab.setupDone = false;
			try {
				if (iab.serviceConnection != null && iab.serviceBound) {
					if (iab.debugLog)
						Log.d("IabHelper", "Unbinding from service.");
					Context context = iab.context;
					if (context != null)
						context.unbindService(iab.serviceConnection);
				}
			} catch (Exception e) {
			}
			iab.serviceBound = false;
			iab.disposed = true;
			iab.context = null;
			iab.serviceConnection = null;
			iab.service = null;
			iab.purchaseListener = null;
			iab.purchaseItemType = null;
			iab.params = null;
			iab.asyncInProgress = false;
    	}
    	billingHelper = null;
    	
		super.onDestroy();
	}
    
    /**
     * Opens the screen for a named feature, matched case-insensitively. The guard is set first to
     * block double launches; branches that apply fill intent, which is started with request code 1
     * at the end, or the guard is cleared when none was built. FansLight and Settings start their
     * own screens and return early.
     */
    public final void launchFeature(String feature) {
    	if (launchingActivity == 1)
    		return;
    	
    	launchingActivity = 1;
    	
    	resetDialogs();

    	Intent intent = null;
    	
    	if (feature.equalsIgnoreCase("WhiteBulb")) {
    		// Screen-light effects show an interstitial first and pass an effect number: 0
    		// WhiteBulb, 1 WhiteBulbFull, 2 ColorBulb, 3 ColorTrans, 4 Lighthouse, 6 Emergency and
    		// 5 Disco.
    		adManager.showInterstitial();
    		
    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
    		intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 0);
    	}
    	
    	if (feature.equalsIgnoreCase("WhiteBulbFull")) {
    		adManager.showInterstitial();

    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
    		intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 1);
    	}
    	
    	if (feature.equalsIgnoreCase("ColorBulb")) {
    		adManager.showInterstitial();

    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
			intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 2);
    	}
    	
    	if (feature.equalsIgnoreCase("ColorTrans")) {
    		adManager.showInterstitial();

    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
			intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 3);
    	}
    	
    	if (feature.equalsIgnoreCase("Lighthouse")) {
    		adManager.showInterstitial();

    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
			intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 4);
    	}
    	
    	if (feature.equalsIgnoreCase("Emergency")) {
    		adManager.showInterstitial();

    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
			intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 6);
    	}
    	
    	if (feature.equalsIgnoreCase("Disco")) {
    		// Disco needs permission, a camera, a finished flash check and an accessible flash,
    		// tested in that order, each failure with its own toast; without an intent the guard
    		// is cleared at the end.
    		if (!hasCameraPermission()) {

    			requestCameraPermission();
    		    
    		} else if (!hasCamera) {			
    			
    			UiUtils.showToast(this, "Flash is not available!", false, 0, 0.1f);

    		} else if (!flashChecked) {
    			
    			UiUtils.showToast(this, "Flash is not accessible!", false, 0, 0.1f);
    			
    		} else if (!flashAccessible) {			
    			
    			UiUtils.showToast(this, "Torching is not supported!", false, 0, 0.1f);
    	
    		} else {
    	    	resetDialogs();
    	    	
    	    	adManager.showInterstitial();
				
	    		intent = new Intent("com.torrelix.flashlight.SCREENLIGHT");
				intent.putExtra(ScreenlightActivity.ScreenlightEffect.EXTRA_EFFECT, 5);
    		}
    	}
    	
    	if (feature.equalsIgnoreCase("NightVision")) {
    		// Night vision needs permission, a camera and a camera not held elsewhere, then opens
    		// its own screen.
    		if (!hasCameraPermission()) {

    			requestCameraPermission();
    		    
    		} else if (!hasCamera) {			
    			
    			UiUtils.showToast(this, "Camera is not available!", false, 0, 0.1f);

    		} else if (cameraBlocked) {			

    			UiUtils.showToast(this, "Camera is not accessible!", false, 0, 0.1f);
    	
    		} else {

    			resetDialogs();

    			adManager.showInterstitial();
				
	    		intent = new Intent("com.torrelix.flashlight.NIGHTVISION");
    		}
    	}
    	
    	if (feature.equalsIgnoreCase("FansLight")) {
    		if (hasCameraPermission()) { 
	    		Intent fanIntent = new Intent("com.torrelix.flashlight.FANLIGHT");
	    		
    			// The request code records whether an interstitial was shown or the user is
    			// premium (1) or neither (2); only 2 makes onActivityResult offer the fans share
    			// dialog. A failed start clears the guard here because the early return skips the
    			// shared reset.
    			if (adManager.showInterstitial() || isPremium) {
    				if (!AppUtils.startActivityForResultSafely(this, fanIntent, 1))
    	    			launchingActivity = 0;
    	    	} else {
			        if (!AppUtils.startActivityForResultSafely(this, fanIntent, 2))
			        	launchingActivity = 0;
    			}

    			return;
			} else {

    			requestCameraPermission();
    		    
    		}
    	}
    	
    	if (feature.equalsIgnoreCase("CompassCalibration")) { 
    		tracker.logEvent("Click", "Menu", "CompassCalibration");
    		
    		showCalibrationDialog(this);
    	}
    	
    	if (feature.equalsIgnoreCase("Settings")) { 
    		intent = new Intent(MainActivity.this, SettingsActivity.class);
    		
    		// Code 10 is cleared in onActivityResult; until then, or the next onResume, the guard
    		// blocks other launches.
    		startActivityForResult(intent, 10);  
    		
    		return;
		}
    	
    	if (feature.equalsIgnoreCase("TellFriends")) { 
    		tracker.logEvent("Click", "Menu", "TellFriends");
    		
    		tellFriendsDialog.show(false);
    	}
    	
    	if (feature.equalsIgnoreCase("PromoCode")) { 
    		tracker.logEvent("Click", "Menu", "PromoCode");
    		
    		if (isPromoCodeAvailable()) {
    			final Dialog d = UiUtils.createDialog(this, 
    					R.layout.d_promocode, R.style.Base_Dialog_NoTitle, true, true);

    			final Dialog d2 = UiUtils.createDialog(this, 
    					R.layout.d_appoftheday, R.style.Base_Dialog_NoTitle, true, true);
    			
    			Button ok = (Button) d.findViewById(R.id.bOK);
    			ok.setOnClickListener(new PromoCodeClickListener(this, d, d2));
    		   
    			d.show();
    		}
    	}
    	
    	if (feature.equalsIgnoreCase("IAP")) { 
    		tracker.logEvent("Click", "Menu", "IAP");
    		
    		if (billingHelper != null) {
    			
    			PremiumCheckCloseRunnable closeRunnable = new PremiumCheckCloseRunnable(this, this);

				// A stored promo flag counts as already PRO and shows the thank-you layout;
				// otherwise isPurchased picks between the purchase layout with its price and the
				// thank-you layout.
				if (promoStore.isFlagSet("appoftheday2013")) {
    				premiumDialog.showPremiumDialog(R.layout.d_premium_thankyou, false, null, "PRO");
    			} else if (billingHelper != null) {
    				
			    	if (!billingHelper.isPurchased ("premium")) {
			    		premiumDialog.showPremiumDialog(R.layout.d_premium, false, closeRunnable, 
			        			billingHelper.getPrice ("premium"));
			    	} else {
			    		premiumDialog.showPremiumDialog(R.layout.d_premium_thankyou, false, null, "PRO");
			    	}
	    		} else { 
	    			premiumDialog.showPremiumDialog(R.layout.d_premium, false, closeRunnable, 
    					null);
	    		}
	    	}
    	}
    	
    	if (feature.equalsIgnoreCase("RestoreIAP")) { 
    		tracker.logEvent("Click", "Menu", "RestoreIAP");
    		
    		if (billingHelper != null) { 
	    		
    			// Checks in order: already bought, no network, billing not ready. Only then is the
    			// inventory queried with the helper's own listener, and an IabException from the
    			// query is dropped.
    			refreshBannerAd();
	    		
				if (billingHelper.isPurchased ("premium")) {
	    			UiUtils.showToast(this, "You are already PRO!", false, 0, 0);
				} else if (!UiUtils.isInternetConnected(this)){
					UiUtils.showToast(this, "No Internet Connection", false, 0, 0);
    			} else if (!billingHelper.isReady()) {
    				UiUtils.showToast(this, "Purchasing service not active. Check your Google Play settings.", false, 0, 0);
    			} else {
    				BillingHelper iab = billingHelper;
					if (iab.isReady()) { 
						try {
							iab.queryInventory(true, iab.params.skus, iab.inventoryListener);
						} catch (IabException e) {
						}
					}
				}
    		}
    	}
    	
		// Every path that built no intent, or whose start failed, clears the guard so the next tap
		// works.
		if (intent != null) { 
			if (!AppUtils.startActivityForResultSafely(this, intent, 1))
	    		launchingActivity = 0; 
	    } else { 
			launchingActivity = 0;
		}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Search is consumed, showing the lock hint when locked. Volume keys are always consumed,
		// so they do not change the volume while this screen is in front; in sync mode a press
		// turns the light on and onKeyUp turns it off. Other keys first pass the lock check.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) { 
			if (handleLockTap())
				return true;
			event.startTracking();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (flashAccessible && !busy && hasFlash) { 
				// sync mode: light on while the key is held
				if (touchMode != 0)
					applyLightState(1);
			}
			
			return true;
		}
		
		if (handleLockTap())
			return true; 
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	
		// ignore
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			return true;
		
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// The menu key is swallowed while locked or while the overlay darkens the screen, using
		// the same test as refreshUi.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	if (handleLockTap())
				return true;
	    	
			boolean darken = flashAccessible && lightState == 1 && touchMode == 0 && prefs.getBoolean("pref_darkening", true);
			if (darken) {
				return true;
			}
			
			return super.onKeyUp(keyCode, event);
	    }

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
	    }
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
			|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

	    	// Release of a volume key toggles the light in normal mode and switches it off in sync
	    	// mode, so in sync mode the light stays on only while the key is held.
	    	if (flashAccessible && !busy && hasFlash) { 
	    		if (touchMode == 0)
	    			toggleFlash(false);
	    		else
	    			applyLightState(0);
	    	}
	        
			return true;
	    }
	    
		return super.onKeyUp(keyCode, event);
	}
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	switch (item.getItemId()) { 	    
    	    case R.id.menu_rate:
    	    	RateDialog dialog = rateDialog;
    	    	if (!dialog.context.isFinishing() && dialog.show(false))
    	    		tracker.logEvent("Click", "Menu", "Rate");
    	    	return true;
    	    case R.id.menu_tellfriends:
    	    	launchFeature("TellFriends");
    	    	return true;
    	    case R.id.menu_compasscalib:
        		launchFeature("CompassCalibration");
    	    	return true;
    	    case R.id.menu_iap:
    	    	launchFeature("IAP");
    	    	return true;
    	    case R.id.menu_settings:
        		launchFeature("Settings");
    	    	return true;
    	    case R.id.menu_restorepurchase:
    	    	launchFeature("RestoreIAP");
    	    	return true;
    	    case R.id.menu_help:
    	    	tracker.logEvent("Click", "Menu", "Help");
    	    	
    	    	// The help text layout is inflated into the scroll view of a generic help dialog
    	    	// titled Help.
    	    	Integer layoutId = R.layout.d_help;
    	    	
				final Dialog d = UiUtils.createDialog(this, 
						R.layout.dialog_help, R.style.Base_Dialog_NoTitle, true, false);
				
				UiUtils.setDialogTitle(d, R.id.txtTitle, "Help");
				
				ScrollView layout = (ScrollView) d.findViewById(R.id.layoutContent);
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				layout.addView(inflater.inflate(layoutId.intValue(), null));
				
				Button ok = (Button) d.findViewById(R.id.bOK);
    	    	ok.setOnClickListener(new HelpDismissClickListener(d));
    	    	
    	    	d.show();
    	    	return true;
    	    case R.id.menu_battery:
    	    	tracker.logEvent("Click", "ActionBar", "Battery");
    	    	
    	    	String battState = null;
    	    	String msg;
        		
    	    	// A full battery shows only Battery is Full; otherwise the level, such as Battery
    	    	// Level = 80%, with a charging line added while charging.
    	    	if (isBatteryFull)
    	    		msg = "Battery is Full";
    	    	else {
        			if (isCharging)
        				battState = "> Charging Battery <";
        			
        			msg = "Battery Level = " + batteryLevel + "%";
        		}
        		
        		if (battState != null) 
    		    	UiUtils.showToast(this, msg + "\n" + battState, false, 0, 0);
        		else
        			UiUtils.showToast(this, msg, false, 0, 0);
    	    	return true;
    	}

        return super.onOptionsItemSelected(item);
    } 

    
    /**
     * Saves the three state fields, stops the loop and switches the torch off, pauses the banner
     * and releases the legacy camera, then, when allowed, lights the torch again outside the app
     * through the widget or a new TorchController. The sensor is stopped just before super.
     */
    @Override
	public void onPause() {
		
		// save settings before leave
		SharedPreferences.Editor editor = prefs.editor;
		if (editor != null) {
			editor.putInt("light_switch", lightState);
			prefs.editor.commit();
		}
		editor = prefs.editor;
		if (editor != null) {
			editor.putInt("lock_state", lockState);
			prefs.editor.commit();
		}
		editor = prefs.editor;
		if (editor != null) {
			editor.putInt("light_touchmode", touchMode);
			prefs.editor.commit();
		}
		
		int sdk = Build.VERSION.SDK_INT;
		
		// The field is nulled before the interrupt, so the loop's identity check fails even if the
		// interrupt lands outside a sleep.
		Thread cyclusThread = strobeThread;
		// stop strobe thread
		if (cyclusThread != null) {
			strobeThread = null;
			
			cyclusThread.interrupt();
			// The loop switches the torch off as it ends: let it finish, or that switch-off can
			// land after the keep-on-after-exit turnOn below.
			try {
				cyclusThread.join(500);
			} catch (InterruptedException e) {
			}
			
			if (legacyTorch != null) {
				legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF);
			} else if (torchController != null && sdk >= Build.VERSION_CODES.M) {
				torchController.acquire();
    		}
		}
		
		// Repeated outside the block so the torch is off even when no loop was running.
		if (legacyTorch != null) {
			legacyTorch.setFlashModeIfOpen(LegacyTorch.MODE_OFF);
		} else if (torchController != null && sdk >= Build.VERSION_CODES.M) {
			torchController.acquire();
		}
		
		updateLightIndicator(false, true);
		
		AdManager ads = adManager;
		if (ads.adsEnabled) { 
			if (ads.bannerView != null)
				ads.bannerView.pause();
		}
		
		// Released before the keep-on step below, which works through the widget or a new
		// TorchController rather than this activity's camera.
		if (legacyTorch != null) 
			legacyTorch.release();

		// keep the light on after leaving the app
		if (flashAccessible && launchingActivity != 1) {
			int lightState = prefs.getInt("light_switch", 0);

			if (lightState != 0 && prefs.getBoolean("pref_exit_mode", true) && lightState == 1) {
				
				if (sdk < Build.VERSION_CODES.M) {
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW)
							== PackageManager.PERMISSION_GRANTED) {
		    			if (AppWidget.isLegacyDevice()) {
		    				AppWidget.acquireWakeLock(this);
		    			}
			
				    	Intent intent = new Intent(this, AppWidget.class);
						intent.setAction("com.torrelix.flashlight.TOGGLE");
			            sendBroadcast(intent);
					} 
	    		} else if (hasCameraPermission()) {
			    	new TorchController(this).turnOn();
			    	
			        Intent intent = new Intent(this, AppWidget.class);
    				intent.setAction("com.torrelix.flashlight.TURNON");
			        sendBroadcast(intent);
	    		}
			}
		}
	    
		// Unregistering stops sensorTick while paused, and resetValues clears the readings before
		// the next start.
		OrientationSensor sensor = orientation;
		sensor.unregister();
		sensor.resetValues();

		super.onPause();
	}
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
	        // 31412 is the camera-permission request code; other codes are ignored here.
	        case 31412:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
	
	        		UiUtils.showToast(this, "Enjoy!", false, 0, 0);
	        		
	    			// A grant that answers toggleFlash's request moves startupState to 2, so the
	    			// next onResume turns the light on; a denial drops any pending start.
	    			if (startupState == 1)
	    	        	startupState = 2;
	            } else { 
	            	
	            	UiUtils.showToast(this, "Oops ... " + 
	            			"you did not grant permission to access the camera or LED!", true, 0, 0);
	            	
	            	startupState = 0;
	            }
	            return;
	    	}
    }
    
	/**
	 * Probes the hardware afresh on every resume, then reloads theme and saved state, redraws
	 * everything, restarts the loop when needed and clears the launch guard.
	 */
	@Override
    public void onResume() { 
		int sdk = Build.VERSION.SDK_INT;
		
    	super.onResume();
    	
    	AppWidget.turnOffIfOn(this);
    	
    	// set brightness
    	if (prefs.getBoolean("pref_brightness", true)) {
        	UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    	} else {
        	UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    	}
    	
    	// compass
    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Display rotation in degrees, added to every azimuth in sensorTick.
		rotationOffset = display.getRotation() * 90F;

    	compassButton = (ImageButton) findViewById(R.id.butCompass);
		orientation.start();
    	
		// All capability flags start false, so a failed probe leaves the flash treated as
		// unusable.
		cameraBlocked = false;
    	flashChecked = false;
    	flashAccessible = false;
    	hasFlash = false;
    	hasCamera = false;
        
		// The probe outcome: 1 usable, 2 no camera, 4 camera held elsewhere, 5 no torch support;
		// only 4 and 5 produce a toast.
		int resultCode;
	    	
		if (torchController != null) {
			if (sdk >= Build.VERSION_CODES.M) {
				if (!torchController.ready)
					torchController.init();
				
				TorchController controller = torchController;
				boolean cameraPresent;
				// When the camera service is unavailable, the package manager's FEATURE_CAMERA_ANY
				// decides whether a camera exists; otherwise the controller's camera count does.
				if (!TorchController.hasCameraService(controller.context)) {
					PackageManager pm = controller.context.getPackageManager();
					cameraPresent = pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
				} else {
					cameraPresent = controller.cameraCount > 0;
				}
				hasCamera = cameraPresent;
				// On M and later hasFlash and flashAccessible are both the single answer from
				// isAvailable.
				hasFlash = flashAccessible = torchController.isAvailable();
				flashChecked = true;
			}
			
			if (hasCamera) {
		        if (!flashAccessible) {
		        	resultCode = 5; 
		        } else { 
		        	resultCode = 1;
		        }
			} else { 
				resultCode = 2;
			}
		} else if (legacyTorch == null) {
			resultCode = 1;
		} else if (Math.min(legacyTorch.getCameraCount(), 1) != 0) {
			hasCamera = true;
			
			hasFlash = getPackageManager ().hasSystemFeature
					(PackageManager.FEATURE_CAMERA_FLASH);
			
			// A legacy torch that is not ready is released and marks the camera as blocked;
			// flashChecked stays false, which makes Disco show its not-accessible toast.
			if (!legacyTorch.isReady()) {
				// flash blocked by other app
				legacyTorch.release();
				cameraBlocked = true;
				resultCode = 4;
			} else {
				flashChecked = true;
				
				flashAccessible = legacyTorch.isTorchAccessible();
				
				if (!flashAccessible) { 
					legacyTorch.release();
					resultCode = 5; 
				} else
					resultCode = 1;
			}
		} else {
			legacyTorch.release();
			resultCode = 2;
		}
        
        // Warnings appear only when permission is granted, and each only once until a successful
        // probe clears flashWarningShown.
        if (hasCameraPermission()) {
	        if (resultCode == 4) {
				if (!flashWarningShown) {
					UiUtils.showToast(this, "Flash is not accessible!", false, 0, 0);
					flashWarningShown = true;
				}
			} else if (resultCode == 5) { 
				if (!flashWarningShown) {
					UiUtils.showToast(this, "Torching is not supported!", false, 0, 0);
					flashWarningShown = true;
				}
			} else {
				flashWarningShown = false;
			}
        }
        
        busy = false;
		
		// pref_theme 1 is light and 2 dark, also the default and the fallback for unknown values;
		// 3 follows the clock, light from 06:00 to 17:59 and dark otherwise, so 18:30 gives dark.
		String theme = prefs.getString("pref_theme", "2");
        	
		this.theme = 2;
		
		if (theme.equals("1"))
			this.theme = 1;
		if (theme.equals("2"))
			this.theme = 2;
		if (theme.equals("3")) {
			Calendar c = Calendar.getInstance();   
			int hour = c.get(Calendar.HOUR_OF_DAY);
			
			if (hour >= 6 && hour < 18) {
				this.theme = 1;
			} else { 
				this.theme = 2;
			}
		}
		
		// An unusable flash wipes the saved state so nothing tries to light it; otherwise the
		// saved fields come back.
		if (!flashAccessible) {
			resetLightPrefs();
		} else {
			lightState = prefs.getInt("light_switch", 0);
			lockState = prefs.getInt("lock_state", 0);
			touchMode = prefs.getInt("light_touchmode", 0);
			vibrate = prefs.getBoolean("pref_vibrate", true);
			
			// A permission just granted for a toggle lights the torch now and saves that.
			if (startupState == 2) {
	        	startupState = 0;
	        	
	        	lightState = 1;
	        	
	        	SharedPreferences.Editor editor = prefs.editor;
	        	if (editor != null) {
	        		editor.putInt("light_switch", 1);
	        		prefs.editor.commit();
	        	}
	        }
			
			// touch mode starts with the light off
			if (touchMode == 1) {
				// Sync mode always resumes dark; the saved switch is overwritten to match.
				lightState = 0;

				SharedPreferences.Editor editor = prefs.editor;
	        	if (editor != null) {
	        		editor.putInt("light_switch", 0);
	        		prefs.editor.commit();
	        	}
			}
		}
		
		// Nulling the cached bitmap makes refreshUi build a fresh overlay with the current theme's
		// alpha.
		darkFrameBitmap = null;
    	
    	refreshUi();
		
    	if (this.theme == 2) {
    		View background = findViewById(R.id.llBackground);
    		if (background != null)
    			background.setBackgroundResource(R.drawable.bg5_dark);
    		View middleBackground = findViewById(R.id.llMiddleBackground);
    		if (middleBackground != null)
    			middleBackground.setBackgroundResource(R.drawable.bg_utils_elements_dark);
    	} else {
    		View background = findViewById(R.id.llBackground);
    		if (background != null)
    			background.setBackgroundResource(R.drawable.bg5);
    		View middleBackground = findViewById(R.id.llMiddleBackground);
    		if (middleBackground != null)
    			middleBackground.setBackgroundResource(R.drawable.bg_utils_elements);
    	} 

    	if (this.theme == 2) {
    		UiUtils.setButtonDrawable(this, R.id.butDiscoStrobe, R.drawable.btn_switch_disco_d);
    		UiUtils.setButtonDrawable(this, R.id.butColorTrans, R.drawable.btn_switch_colortrans_d);
    		UiUtils.setButtonDrawable(this, R.id.butLighthouse, R.drawable.btn_switch_lighthouse_d);
    		UiUtils.setButtonDrawable(this, R.id.butEmergencyStrobe, R.drawable.btn_switch_emergency_d);
    		UiUtils.setButtonDrawable(this, R.id.butWhiteBulb, R.drawable.btn_switch_screenlight_d);
    		UiUtils.setButtonDrawable(this, R.id.butColorBulb, R.drawable.btn_switch_colorbulb_d);
    		UiUtils.setButtonDrawable(this, R.id.butNightVision, R.drawable.btn_nv_switch_d);
    		UiUtils.setButtonDrawable(this, R.id.butStrobeMax, R.drawable.ic_highlight_white_30dp);
    		UiUtils.setButtonDrawable(this, R.id.butFanslight, R.drawable.btn_sport_switch_d_yellow);
    		UiUtils.setButtonDrawable(this, R.id.butCompass, R.drawable.ic_compass2_d);
    	} else {
    		UiUtils.setButtonDrawable(this, R.id.butDiscoStrobe, R.drawable.btn_switch_disco);
    		UiUtils.setButtonDrawable(this, R.id.butColorTrans, R.drawable.btn_switch_colortrans); 
    		UiUtils.setButtonDrawable(this, R.id.butLighthouse, R.drawable.btn_switch_lighthouse);
    		UiUtils.setButtonDrawable(this, R.id.butEmergencyStrobe, R.drawable.btn_switch_emergency);
    		UiUtils.setButtonDrawable(this, R.id.butWhiteBulb, R.drawable.btn_switch_screenlight);
    		UiUtils.setButtonDrawable(this, R.id.butColorBulb, R.drawable.btn_switch_colorbulb);
    		UiUtils.setButtonDrawable(this, R.id.butNightVision, R.drawable.btn_nv_switch);
    		UiUtils.setButtonDrawable(this, R.id.butFanslight, R.drawable.btn_sport_switch);
    		UiUtils.setButtonDrawable(this, R.id.butStrobeMax, R.drawable.ic_highlight_grey_30dp);
    		UiUtils.setButtonDrawable(this, R.id.butCompass, R.drawable.ic_compass2);
    	} 

    	updateMenuIcons();

    	if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
        	// navigation bar coloring
        	if (this.theme == 2) 
        		getWindow().setNavigationBarColor(Color.DKGRAY); 
        	else 
        		getWindow().setNavigationBarColor(Color.GRAY);
    	}
    	
    	// The loop is needed whenever the light, sync mode or lock is active; startStrobeThread
    	// ignores the call if one already runs.
    	if (lightState == 1 || touchMode == 1 || lockState == 1)
    		startStrobeThread();
    	
    	// banner ad
    	AdManager ads = adManager;
		if (ads.adsEnabled) { 
			if (ads.bannerView != null)
				ads.bannerView.resume();
		}
		// Banner and interstitial loads are started on every resume.
		adManager.loadBanner();
		adManager.loadInterstitial();
		
		rateDialog.checkOnResume();
		tellFriendsDialog.checkOnResume();
		
		launchingActivity = 0;
		// resumeTime lets onBackPressed ignore presses in the first 800 ms after resuming.
		resumeTime = SystemClock.elapsedRealtime();
    }
	
	@Override
    public void onStart() {
	    super.onStart();   
	    
		UiUtils.startSession(prefs, tracker, 0);
		
		// Receivers are registered here and unregistered in onStop, so they are active only while
		// the activity is started. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering
		// delivers the current battery state at once.
		if (userPresentReceiver != null) {
	        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
	        
	        registerReceiver(userPresentReceiver, 
	        		filter);
		}
		
		if (batteryReceiver != null) {
	        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
	        registerReceiver(batteryReceiver, filter);
		}
	}
    
    @Override
    public void onStop() {
    	if (batteryReceiver != null) {
    		unregisterReceiver(batteryReceiver);
    	}
	    if (userPresentReceiver != null) {
	    	unregisterReceiver(userPresentReceiver);
	    }
	    
		super.onStop();
	}
	
	@Override
	public AboutInfo getAboutInfo() {
		// Fixed metadata for the about screen supplied to BaseActivity; the layouts and icons are
		// resources of this app.
		AboutInfo info = new AboutInfo();
		
		info.appName = "Amazing Flashlight";
		info.companyName = "Example Apps Ltd.";
		info.iconId = R.drawable.ic_home2;
		info.releaseDate = "10-January-2021";
		info.layoutId = R.layout.a_framework;
		info.website = "www.apps.example";
		info.showCompany = true; 
		info.showWebsite = true;
		info.aboutLayoutId = R.layout.dialog_app_about_v2;
		info.noticeLayoutId = R.layout.d_notice;
		info.aboutIconId = R.drawable.img_about_icon;
		
		return info;
	}

    /**
     * After the device is unlocked it waits 150 ms, then reopens and unlocks the legacy camera; on
     * M and later legacyTorch is null and nothing else happens. The sleep blocks the thread
     * delivering the broadcast, the main thread for a receiver registered with registerReceiver.
     */
    public class UserPresentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {  
    		try {
    			Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			LegacyTorch torch = legacyTorch;
			if (torch != null) {
				torch.camera.reopen();
		        torch.camera.unlock();
			}
        }
    }

    /**
     * Converts battery intent extras into the fields and the readouts on screen, then refreshes
     * the menu icon. Missing voltage or temperature hides its readout.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            int vtg = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1); 
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            
            // Millivolts to volts: 3850 shows as 3.85V.
            if (vtg == -1)
            	batteryVoltage = -1;
            else
            	batteryVoltage = vtg / 1000.0F;
            
            // Tenths of a degree: 312 becomes 31 by integer division, shown later as round(31 *
            // 1.8 + 32) = 88 degrees Fahrenheit.
            if (temp == -1)
            	batteryTemp = -200;
            else
            	batteryTemp = temp / 10;
            
            // Level as a percentage of scale: 45 of 50 gives 90.
            batteryLevel = level * 100 / scale;
            
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            isBatteryFull = status == BatteryManager.BATTERY_STATUS_FULL;
            
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); 
            
            updateMenuIcons();

        	UiUtils.setTextView(MainActivity.this, R.id.txtBatteryLevel, batteryLevel + "%");
        	
        	// A full battery always reads 100%, whatever the level and scale extras give.
        	if (isBatteryFull) 
        		UiUtils.setTextView(MainActivity.this, R.id.txtBatteryLevel, "100%");
            
            if (batteryVoltage < 0.0f) {
            	UiUtils.hideView(MainActivity.this, R.id.txtBatteryVoltage);
            } else {
            	UiUtils.showView(MainActivity.this, R.id.txtBatteryVoltage);
            	
            	UiUtils.setTextView(MainActivity.this, R.id.txtBatteryVoltage, String.format("%2.2fV", batteryVoltage));
            }

            // Below -190 catches the -200 no-reading value and hides the temperature.
            if (batteryTemp < -190.0f) {
            	UiUtils.hideView(MainActivity.this, R.id.txtBatteryTemperature);
            } else {
            	int fahr = Math.round(batteryTemp * 1.80f + 32.0f);
            	
            	UiUtils.showView(MainActivity.this, R.id.txtBatteryTemperature);
            	
            	UiUtils.setTextView(MainActivity.this, R.id.txtBatteryTemperature, batteryTemp + "\u00b0C = " + fahr + "\u00b0F");
            }
    	}
    }

}
