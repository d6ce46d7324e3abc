/*
 * Runs a full-screen fan light that animates team colors across one of five layouts, with optional
 * torch flicker and random horn sounds alongside. onResume reads the preferences, runs
 * updateColors and then updateLayoutVisibility, and starts an AnimationTask whose worker asks the
 * UI thread for a repaint about every 20 ms. updateLayoutVisibility needs the color flags that
 * updateColors sets, and updateColors needs effectMode, so that order matters. The slider (0-10)
 * sets rotationPeriodMs and flickerIntervalMs, which the animation and the torch thread read on
 * every step. onPause cancels the task, stops torch and sound, and saves the slider.
 */
package com.torrelix.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.view.GestureDetectorCompat;

import common.ui.UiUtils;
import app.flashlight.FanlightSeekBarListener;
import app.flashlight.FanlightUpdateClickListener;
import app.flashlight.EffectCycleClickListener;
import app.flashlight.FlashToggleClickListener;
import app.flashlight.FanlightSoundClickListener;
import app.util.TorchController;
import app.util.ColorUtils;
import app.util.AppPrefs;
import app.util.DelayedTask;
import common.math.MathUtils;

import com.xw.repo.BubbleSeekBar;

import java.util.Random;

public class FanlightActivity extends Activity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener
{
    public static final int ZERO_VALUE = 0;

    /**
     * Created in onCreate only on Android M and later; null otherwise, which hides the torch
     * button and makes startFlashing and stopFlashing return early.
     */
    public TorchController flashHelper;
    /**
     * When true, onResume restarts the flicker thread, so the torch resumes after the activity
     * returns to the foreground.
     */
    public boolean flashOn = false;
    public AudioManager audioManager;
    /**
     * Starts true. While true the volume keys step the slider; while false they change music
     * volume, onResume restarts a sound and the sound button shows its on image.
     */
    public boolean soundMuted = true;
    /**
     * Shared source for the sound index and the repeat counts in playRandomSound.
     */
    public Random random = new Random();
    /**
     * At most one player exists at a time; playRandomSound and stopSound stop and release it
     * before dropping the reference.
     */
    public MediaPlayer mediaPlayer;
    /**
     * 0 to 4, read from the pref_effect string in onResume. Modes 0 and 2 paint the single llWhole
     * container, 1 the split layout, 3 the eight-cell matrix and 4 the six-row ladder.
     */
    public int effectMode = 1;
    /**
     * A new task is built in each onResume and cancelled in onPause, so the animation phase
     * restarts from zero after every resume.
     */
    public AnimationTask animationTask;
    /**
     * Recomputed in each onResume from the torch helper; startFlashing closes the activity when
     * this is false.
     */
    public boolean flashAvailable = false;

    /** The main container layout of the current effect mode. */
    public LinearLayout background0;
    /**
     * background1 to background7 are reassigned by updateLayoutVisibility: mode 1 uses
     * background0-3, mode 3 all eight, mode 4 background0-5, and modes 0 and 2 only background0.
     * Entries a mode does not reassign keep the views from an earlier mode or from onCreate.
     */
    public LinearLayout background1;
    public LinearLayout background2;
    public LinearLayout background3;
    public LinearLayout background4;
    public LinearLayout background5;
    public LinearLayout background6;
    public LinearLayout background7;

    /**
     * HSV triples of the four parsed colors, filled by updateColors before they are copied into
     * hues, saturations and values.
     */
    public float[] color1Hsv = new float[3];
    public float[] color2Hsv = new float[3];
    public float[] color3Hsv = new float[3];
    public float[] color4Hsv = new float[3];

    /** Hue of each team color; colors too dark to show are replaced by the next ones. */
    public float[] hues = new float[4];
    /** Saturation of each team color; colors too dark to show are replaced by the next ones. */
    public float[] saturations = new float[4];
    /** Brightness of each team color; colors too dark to show are replaced by the next ones. */
    public float[] values = new float[4];
    /**
     * Team name from pref_team; updateColors parses it into colors and showTeamDialog shows it in
     * a toast.
     */
    public String team;

    /**
     * True when the fourth parsed color is non-zero. Every reader tests it before hasThirdColor,
     * so when both are true the four-color branch wins.
     */
    public boolean hasFourthColor = false;
    /**
     * At parse time set only when a third color exists and no fourth; in modes 0 and 2
     * updateColors also sets it whenever four colors were parsed.
     */
    public boolean hasThirdColor = false;
    /**
     * Set when one of two team colors is too dark: mode 2 alternates the other color with black,
     * the other modes stay on the first color.
     */
    public boolean hasLowContrast = false;

    /**
     * Its progress runs 0 to 10, as clamped by adjustProgress; onPause saves it under
     * gui_fanlight_seekbar_val and onCreate restores it.
     */
    public BubbleSeekBar seekBar;
    /**
     * Time for activeSegment to advance one slot in modes 0, 1 and 3; holds 5000 until
     * applyProgress first runs.
     */
    public int rotationPeriodMs = 5 * 1000;
    /**
     * Torch-off time between 1 ms pulses; the flicker thread rereads it each cycle, so a slider
     * change takes effect on the next pulse.
     */
    public int flickerIntervalMs = 5 * 1000;
    /**
     * Slider value read in onResume and passed to applyProgress by updateLayoutVisibility.
     */
    public int savedProgress;

    /** Stored last time for back button. */
    public long lastBackPressTime = 0;
    /**
     * Non-null while the flicker thread runs. It doubles as the stop signal: the thread loops only
     * while this field still refers to it.
     */
    public Thread flashThread;
    public DelayedTask vibrationTask;
    /**
     * Preference wrapper; its editor may be null, in which case saving is skipped.
     */
    public AppPrefs settings;
    /**
     * Keeps the dismiss listener from starting the settings screen again while it is already
     * starting it.
     */
    public boolean settingsOpening = false;
    /**
     * Plays still due for the current sound, counting the one in progress; onCompletion replays
     * while it is above 1.
     */
    public int repeatsLeft = 0;
    public int soundResId = 0;
    /**
     * Starts at -1, so the first random pick in playRandomSound is always accepted.
     */
    public int lastSoundIndex = -1;
    /**
     * Set in the dialog's show listener and cleared on dismiss; showTeamDialog returns early while
     * it is set.
     */
    public boolean teamDialogShowing = false;
    /**
     * Receives every touch from onTouchEvent and calls back into this activity's gesture methods.
     */
    public GestureDetectorCompat gestureHandler;
    /* Scroll gesture state */
    public long scrollAccumulator = 0L;
    /**
     * Read from pref_vibrate in each onResume, default true.
     */
    public boolean vibrateEnabled;


    // ========================================================================
    // START: Provide all activity-to-inner-class access
    // ========================================================================

    public static int getEffectMode(FanlightActivity activity)
    {
        // These static getters read fields of the given activity directly; the mode 4 branch of
        // AnimationTask paints through them, while the other branches use the fields.
        return activity.effectMode;
    }

    public static boolean hasFourthColor(FanlightActivity activity)
    {
        return activity.hasFourthColor;
    }

    public static boolean hasThirdColor(FanlightActivity activity)
    {
        return activity.hasThirdColor;
    }

    public static float[] getHues(FanlightActivity activity)
    {
        return activity.hues;
    }

    public static float[] getSaturations(FanlightActivity activity)
    {
        return activity.saturations;
    }

    public static float[] getValues(FanlightActivity activity)
    {
        return activity.values;
    }

    public static LinearLayout getBackground0(FanlightActivity activity)
    {
        return activity.background0;
    }

    public static LinearLayout getBackground1(FanlightActivity activity)
    {
        return activity.background1;
    }

    public static LinearLayout getBackground2(FanlightActivity activity)
    {
        return activity.background2;
    }

    public static LinearLayout getBackground3(FanlightActivity activity)
    {
        return activity.background3;
    }

    public static LinearLayout getBackground4(FanlightActivity activity)
    {
        return activity.background4;
    }

    public static LinearLayout getBackground5(FanlightActivity activity)
    {
        return activity.background5;
    }

    public static LinearLayout getBackground6(FanlightActivity activity)
    {
        return activity.background6;
    }

    public static LinearLayout getBackground7(FanlightActivity activity)
    {
        return activity.background7;
    }

    // ========================================================================
    // END: Provide all activity-to-inner-class access
    // ========================================================================


    /** Applies seekBar progress (0-10) to rotationPeriodMs and flickerIntervalMs. */
    public final void applyProgress(int progress)
    {
        // Slider steps 0-10 become percent 0-100 for interpolate; step 7, for instance, gives 70
        // and position 0.7 there.
        int percent = progress * 10;
        // The period lies between the ends 1000 and 300 ms, passed as minVal and maxVal; a percent
        // above 100 would return 300 and one below 0 would return 1000.
        rotationPeriodMs = (int) interpolate(percent, 1000, 300);
        // The torch-off interval uses the same percent between the ends 200 and 35 ms.
        flickerIntervalMs = (int) interpolate(percent, 200, 35);
    }

    @Override
    public void onBackPressed()
    {
        // A second press within 2500 ms of the stored time leaves; otherwise the toast asks again
        // and the press time is stored. lastBackPressTime starts at 0, so the first press only
        // shows the toast unless uptime is under 2.5 s.
        if (Math.abs(SystemClock.elapsedRealtime() - lastBackPressTime) < 2500) {
            super.onBackPressed();
        }
        else {
            UiUtils.showToast(this, "Press back again to exit", false, 0, 0);
            lastBackPressTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created first because the slider restore below reads from it.
        settings = new AppPrefs(this, false);

        // Window features must be requested before setContentView adds content, so these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Keeps the screen from sleeping while the light shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Used by the volume keys to change the music stream volume while sound plays.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        vibrationTask = new DelayedTask(this);
        // This activity serves as the gesture listener; onTouchEvent feeds the detector.
        gestureHandler = new GestureDetectorCompat(this, this);

        setContentView(R.layout.b_fanlight);

        // Below Android M the torch helper stays null and every torch call in this class is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flashHelper = new TorchController(this);
        }

        // These first point at the matrix cells; updateLayoutVisibility reassigns them for the
        // active mode in onResume.
        background0 = (LinearLayout) findViewById(R.id.llMatrixBackground0);
        background1 = (LinearLayout) findViewById(R.id.llMatrixBackground1);
        background2 = (LinearLayout) findViewById(R.id.llMatrixBackground2);
        background3 = (LinearLayout) findViewById(R.id.llMatrixBackground3);
        background4 = (LinearLayout) findViewById(R.id.llMatrixBackground4);
        background5 = (LinearLayout) findViewById(R.id.llMatrixBackground5);
        background6 = (LinearLayout) findViewById(R.id.llMatrixBackground6);
        background7 = (LinearLayout) findViewById(R.id.llMatrixBackground7);

        seekBar = (BubbleSeekBar) findViewById(R.id.seekBar);
        // The listener is attached before the stored progress, default 0, is restored from
        // gui_fanlight_seekbar_val.
        seekBar.setOnProgressChangedListener(new FanlightSeekBarListener(this));
        seekBar.setProgress(settings.getInt("gui_fanlight_seekbar_val", 0));

        // Buttons

        ImageButton butSettings = (ImageButton) findViewById(R.id.butSettings);
        butSettings.setOnClickListener(new FanlightUpdateClickListener(this));

        ImageButton butToggle = (ImageButton) findViewById(R.id.butToggle);
        butToggle.setOnClickListener(new EffectCycleClickListener(this));

        ImageButton butTorch = (ImageButton) findViewById(R.id.butFlare);

        // Without a torch helper the torch button is removed from the layout and gets no listener.
        if (flashHelper != null) {
            butTorch.setOnClickListener(new FlashToggleClickListener(this));
            butTorch.setVisibility(View.VISIBLE);
        }
        else {
            butTorch.setVisibility(View.GONE);
        }

        ImageButton butSound = (ImageButton) findViewById(R.id.butSound);
        butSound.setOnClickListener(new FanlightSoundClickListener(this));
    }

    // =========================================================================
    // START: Input handling
    // =========================================================================

    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY)
    {
        // A fling ends the scroll, so the accumulated distance is dropped and the next scroll
        // starts counting from zero.
        scrollAccumulator = 0L;
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Menu and search keys are swallowed; startTracking lets a held key reach onKeyLongPress,
        // which consumes it too.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                event.startTracking();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // While the sound plays (soundMuted clear), the volume keys change the music stream
                // volume. Otherwise they step the slider, and returning true keeps the system volume
                // unchanged.
                if (!soundMuted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
                else if (adjustProgress(-1)) {
                    // Tracking starts only when the slider actually moved, so holding the key then
                    // reaches onKeyLongPress, which jumps the slider to its end.
                    event.startTracking();
                }
                // Returning true in both branches keeps the system from also handling the key.
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Mirrors the volume-down case in the opposite direction.
                if (!soundMuted) {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                }
                else if (adjustProgress(1)) {
                    event.startTracking();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // A delta of -100 clamps to 0 in adjustProgress, and the +100 below clamps to 10,
                // so a held volume key moves the slider all the way.
                adjustProgress(-100);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustProgress(100);
                return true;
            default:
                return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Menu and search key-ups are consumed to match onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent event)
    {
        // Only scrolls and flings have behavior here; the other gesture callbacks return false or
        // do nothing.
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
        return false;
    }

    // ========================================================================
    // OnGestureListener
    // ========================================================================

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
        return false;
    }

    @Override
    public void onPause()
    {
        // Stops the animation first; cancel(true) interrupts its sleeping worker so the loop ends
        // promptly.
        if (animationTask != null) {
            animationTask.cancel(true);
        }

        // Torch thread and sound stop on every pause, but flashOn and soundMuted keep their
        // values, so onResume can restart both.
        stopFlashing();
        stopSound();

        // Turn off torch if still on
        if (flashHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Leaves the torch dark even when no flicker thread was running.
            flashHelper.turnOff();
        }

        // Saved so onCreate can restore the slider and onResume can reapply its periods.
        int seekbarVal = seekBar.getProgress();

        // Save settings
        SharedPreferences.Editor editor = settings.editor;
        // A null editor skips saving; the stored value then keeps whatever was written before.
        if (editor != null) {
            editor.putInt("gui_fanlight_seekbar_val", seekbarVal);
            settings.editor.commit();
        }

        super.onPause();
    }

    @Override
    public void onResume()
    {
        int sdkVersion = Build.VERSION.SDK_INT;
        super.onResume();

        // Load interface/preference settings
        vibrateEnabled = settings.getBoolean("pref_vibrate", true);
        savedProgress = settings.getInt("gui_fanlight_seekbar_val", 0);
        team = settings.getString("pref_team", "FC Barcelona");

        // Maps the stored string to a mode; any value other than "0" to "4" falls back to mode 1,
        // the same as the default.
        switch (settings.getString("pref_effect", "1")) {
            case "0":
                effectMode = 0;
                break;
            case "1":
                effectMode = 1;
                break;
            case "2":
                effectMode = 2;
                break;
            case "3":
                effectMode = 3;
                break;
            case "4":
                effectMode = 4;
                break;
            default:
                effectMode = 1;
        }

        // Refresh team colors
        updateColors();

        UiUtils.setScreenBrightness(this, 1.0F);

        // This reads the color flags set by updateColors just above, and updateColors reads
        // effectMode set before it, so the order must hold.
        updateLayoutVisibility();

        // The sound button image follows soundMuted, which survives pauses.
        if (soundMuted) {
            UiUtils.setButtonDrawable(this, R.id.butSound, R.drawable.btn_fan_sound_off);
        }
        else {
            UiUtils.setButtonDrawable(this, R.id.butSound, R.drawable.btn_fan_sound);
        }

        // Reset first so a device without a torch helper, or below Android M, reports no flash.
        flashAvailable = false;

        if (flashHelper != null && sdkVersion >= Build.VERSION_CODES.M) {
            flashAvailable = flashHelper.hasFlash();
        }

        // The navigation bar color is set to black only on Lollipop and later, where the call
        // exists.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        // If building the task throws, animationTask stays null and no animation runs until the
        // next resume.
        try {
            animationTask = new AnimationTask();
        }
        catch (Exception e) {
            animationTask = null;
        }

        if (animationTask != null) {
            // The task keeps ticking until onPause cancels it.
            animationTask.execute(1);
        }

        // Restarts the torch flicker that onPause stopped.
        if (flashOn) {
            startFlashing();
        }

        // Resumes sound with a fresh random pick when it was on before the pause.
        if (!soundMuted) {
            playRandomSound();
        }

        // On the first run this opens the team dialog; afterwards it only shows the team name in a
        // toast.
        showTeamDialog(false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Rightward finger motion gives a negative distanceX and upward motion a positive
        // distanceY, so both push the sum positive.
        float scroll = -distanceX + distanceY;

        DisplayMetrics metrics = UiUtils.getDisplayMetrics(this);
        // Without display metrics the density falls back to 1, treating pixels as dp.
        float metricsDensity = (metrics == null ? 1.0F : metrics.density);
        // Converts pixels to dp, scales by 100 and rounds away from zero; on a density-2 screen a
        // 30 px move gives 15 dp and a delta of 1500.
        long delta = (long) ((scroll < 0.0F ? -1.0F : 1.0F) * (float) Math.ceil(Math.abs(scroll / metricsDensity) * 100.0F));
        scrollAccumulator += delta;

        // 6000 means 60 dp of net movement: with 1500 per event the fourth event reaches exactly
        // 6000, which is not enough, and the fifth reaches 7500, steps the slider once and resets
        // the sum.
        if (scrollAccumulator < -6000L) {
            // Scrolled far enough one way — move slider down
            adjustProgress(-1);
            scrollAccumulator = 0L;
        }
        else if (scrollAccumulator > 6000L) {
            // Scrolled far enough the other way — move slider up
            adjustProgress(1);
            scrollAccumulator = 0L;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch passes through the detector first; super still handles the event afterwards.
        if (gestureHandler != null) {
            gestureHandler.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Adjusts the SeekBar slider position by the given delta.
     * Returns true on success (for KeyEvent.startTracking), false if
     * the SeekBar is not currently visible.
     */
    public final boolean adjustProgress(int delta)
    {
        // An INVISIBLE slider refuses changes and returns false, so key presses then start no
        // tracking.
        if (seekBar != null) {
            if (seekBar.getVisibility() == View.INVISIBLE) {
                return false;
            }

            // The result is clamped to 0-10; progress 9 plus 100 becomes 10.
            int progress = seekBar.getProgress() + delta;
            if (progress < 0) progress = 0;
            if (progress > 10) progress = 10;
            seekBar.setProgress(progress);
            return true;
        }
        return false;
    }

    // ========================================================================
    // END: Input handling
    // ========================================================================

    /**
     * Parses current team colors and populates per-segment hue/saturation/
     * value arrays.
     */
    public final void updateColors()
    {
        // parseTeamColors must return at least four entries; a 0 entry means the team has no such
        // color.
        int[] colors = UiUtils.parseTeamColors(this, team);
        int color1 = colors[0];
        int color2 = colors[1];
        int color3 = colors[2];
        int color4 = colors[3];

        // hasThirdColor excludes the four-color case here, so at most one of the two flags is set
        // before the substitution below.
        hasFourthColor = (color4 != 0);
        hasThirdColor = (color3 != 0) && !hasFourthColor;

        // Cleared on every call, so a team or mode change drops an earlier two-color fallback.
        hasLowContrast = false;

        ColorUtils.colorToHSV(color1, color1Hsv);
        ColorUtils.colorToHSV(color2, color2Hsv);
        ColorUtils.colorToHSV(color3, color3Hsv);
        ColorUtils.colorToHSV(color4, color4Hsv);

        // Populate segment arrays from parsed colors
        hues[0] = color1Hsv[0];
        hues[1] = color2Hsv[0];
        hues[2] = color3Hsv[0];
        hues[3] = color4Hsv[0];
        saturations[0] = color1Hsv[1];
        saturations[1] = color2Hsv[1];
        saturations[2] = color3Hsv[1];
        saturations[3] = color4Hsv[1];
        // Brightness passes through adjustBrightness before the dark tests, which still catch
        // values below 0.1 because adjustBrightness returns those unchanged.
        values[0] = adjustBrightness(color1Hsv[2]);
        values[1] = adjustBrightness(color2Hsv[2]);
        values[2] = adjustBrightness(color3Hsv[2]);
        values[3] = adjustBrightness(color4Hsv[2]);

        // Replace colors too dark to show with the following ones
        if (effectMode == 0 || effectMode == 2) {

            // Only modes 0 and 2, which paint just background0, replace dark colors; the other
            // modes keep every parsed color and flag as it is.
            if (hasFourthColor) {

                if (values[0] < 0.1f || values[1] < 0.1f || values[2] < 0.1f || values[3] < 0.1f) {
                    // One dark color among four drops the palette to three slots.
                    hasFourthColor = false;
                }

                // When no color is dark hasFourthColor stays set and is tested first by every
                // reader, so all four colors still show.
                hasThirdColor = true;

                // Third color is dark, take the fourth instead
                if (values[2] < 0.1f) {
                    hues[2] = hues[3];
                    saturations[2] = saturations[3];
                    values[2] = values[3];
                }

                // Second color is dark, shift the later colors down
                if (values[1] < 0.1f) {
                    // The third slot is refilled from the fourth after the shift, so a dark second
                    // color is skipped without losing the fourth.
                    hues[1] = hues[2];
                    saturations[1] = saturations[2];
                    values[1] = values[2];
                    hues[2] = hues[3];
                    saturations[2] = saturations[3];
                    values[2] = values[3];
                }

                // First color is dark, shift the later colors down
                if (values[0] < 0.1f) {
                    // Example: values 0.05, 0.8, 0.6, 0.7 pass the third and second checks; this
                    // step moves colors two, three and four into slots 0 to 2, and with
                    // hasFourthColor cleared the animation uses only those three slots.
                    hues[0] = hues[1];
                    saturations[0] = saturations[1];
                    values[0] = values[1];
                    hues[1] = hues[2];
                    saturations[1] = saturations[2];
                    values[1] = values[2];
                    hues[2] = hues[3];
                    saturations[2] = saturations[3];
                    values[2] = values[3];
                }
            }
            else if (hasThirdColor) {

                // With three colors, one dark color drops the animation to two slots.
                if (values[0] < 0.1f || values[1] < 0.1f || values[2] < 0.1f) {
                    hasThirdColor = false;
                }

                // Second color is dark, take the third instead
                if (values[1] < 0.1f) {
                    hues[1] = hues[2];
                    saturations[1] = saturations[2];
                    values[1] = values[2];
                }

                // First color is dark, shift the later colors down
                if (values[0] < 0.1f) {
                    // Example: values 0.05, 0.7, 0.6 move colors two and three into slots 0 and 1;
                    // hasThirdColor is already cleared, so slot 2 is not shown.
                    hues[0] = hues[1];
                    saturations[0] = saturations[1];
                    values[0] = values[1];
                    hues[1] = hues[2];
                    saturations[1] = saturations[2];
                    values[1] = values[2];
                }
            }
            else {

                // With two colors a dark one sets hasLowContrast: mode 0 then stays on slot 0 and
                // mode 2 alternates slot 0 with black.
                if (values[0] < 0.1f || values[1] < 0.1f) {
                    hasLowContrast = true;
                }

                // First color is dark, take the second instead
                if (values[0] < 0.1f) {
                    // When the first is dark slot 0 takes the second color; when only the second
                    // is dark slot 0 already holds the first.
                    hues[0] = hues[1];
                    saturations[0] = saturations[1];
                    values[0] = values[1];
                }
            }
        }
    }

    // =========================================================================
    // Sound
    // =========================================================================

    /**
     * Plays a random horn sound, never the same one twice in a row, repeated
     * a random number of times. onCompletion() then picks the next one.
     */
    public final void playRandomSound()
    {
        // Any player still present is stopped and released before a new one replaces it, so only
        // one sound plays at a time.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Pick a random index, but avoid repeating the last one
        int index;
        // Redraws until the index differs from the last one; with ten choices each draw has a 9 in
        // 10 chance of being accepted.
        do {
            index = random.nextInt(10);
        } while (index == lastSoundIndex);
        lastSoundIndex = index;

        // Two plays at most by default; the cases below lower this to 1 or raise it to 3 or 4 for
        // particular sounds.
        int maxRepeats = 2;

        switch (index) {
            case 0:
                soundResId = R.raw.airhorn1;
                break;
            case 1:
                soundResId = R.raw.airhorn_long;
                maxRepeats = 1;
                break;
            case 2:
                soundResId = R.raw.airhorn2;
                maxRepeats = 4;
                break;
            case 3:
                soundResId = R.raw.airhorn3;
                break;
            case 4:
                soundResId = R.raw.vuvuzele1;
                break;
            case 5:
                soundResId = R.raw.vuvuzele2;
                break;
            case 6:
                soundResId = R.raw.airhorn4;
                break;
            case 7:
                soundResId = R.raw.airhorn5;
                maxRepeats = 3;
                break;
            case 8:
                soundResId = R.raw.fanfare1;
                maxRepeats = 1;
                break;
            case 9:
                soundResId = R.raw.airhorn6;
                maxRepeats = 1;
                break;
            default:
                soundResId = R.raw.airhorn3;
                break;
        }

        // how many times this sound is played
        repeatsLeft = random.nextInt(maxRepeats) + 1;

        // repeatsLeft above lies in 1 to maxRepeats; with maxRepeats 4 the sound plays one to four
        // times in total before the next pick.
        mediaPlayer = MediaPlayer.create(this, soundResId);
        // Plays on the music stream, the same one the volume keys adjust while soundMuted is clear.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Completion either replays the same clip or releases it and starts another random sound,
        // so sounds follow one another until a stopSound outside this chain releases the player
        // and no further completion arrives.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (repeatsLeft > 1) {
                    repeatsLeft--;
                    // Seeking to 0 rewinds the finished clip so start() plays it again from its
                    // beginning.
                    mp.seekTo(0);
                    mp.start();
                }
                else {
                    stopSound();
                    playRandomSound();
                }
            }
        });

        mediaPlayer.start();
    }

    /** Stops and releases the currently playing sound, if any. */
    public final void stopSound()
    {
        // Repeated calls do nothing once mediaPlayer is null.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the team one-time setup dialog, or a brief toast with current team.
     * Only shows if not already visible.
     */
    public final void showTeamDialog(boolean forceShow)
    {
        // A dialog already on screen blocks a second one.
        if (teamDialogShowing) {
            return;
        }

        // The dialog appears when forced or until is_fan_set has been stored; otherwise only the
        // toast shows.
        if (forceShow || !settings.getBoolean("is_fan_set", false)) {
            SharedPreferences.Editor editor = settings.editor;
            if (editor != null) {
                // The flag is written before the dialog shows, so later resumes show only the
                // toast even if this dialog never completes.
                editor.putBoolean("is_fan_set", true);
                settings.editor.commit();
            }
            final Dialog dialog = UiUtils.createDialog(this,
                    R.layout.dialog_fan_teamselect, R.style.Base_Dialog_NoTitle, true, false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Any dismissal, through OK or otherwise, opens FansSettingsActivity with
                    // request code 10.
                    teamDialogShowing = false;
                    // settingsOpening blocks a second start while this one is in progress and is
                    // cleared right after the start call returns.
                    if (!settingsOpening) {
                        settingsOpening = true;
                        Intent intent = new Intent(FanlightActivity.this, FansSettingsActivity.class);
                        startActivityForResult(intent, 10);
                        settingsOpening = false;
                    }
                }
            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialog)
                {
                    // The flag is set when the dialog is actually on screen, not when show() is
                    // called.
                    teamDialogShowing = true;
                }
            });

            Button confirm = (Button) dialog.findViewById(R.id.butOK);

            // If no butOK view is found, no click listener is attached.
            if (confirm != null) {
                confirm.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
            }

            dialog.show();
        }
        else {
            // Show a brief toast with the current team name
            UiUtils.showToast(this, team, false, 0.0F, -0.23F);
        }
    }

    /**
     * Brightens mid-range colors so they show well.
     *
     * @param value the HSV value component (0.0 - 1.0)
     * @return adjusted brightness value
     */
    public final float adjustBrightness(float value)
    {
        // Example: 0.3 becomes 0.6 / 1.6 + 0.3 = 0.675, and 0.9 stays 0.9, so the curve meets the
        // untouched range at the top. Values below 0.1 stay below 0.1, which keeps them dark for
        // the tests in updateColors.
        if (value >= 0.1f && value <= 0.9f) {
            // Lifts values between 10% and 90% to at least 50%; very dark
            // and very bright values stay as they are
            return Math.max(0.5F, (0.9f - value) / 1.6f + value);
        }
        return value;
    }

    /**
     * Maps a progress value (0-100) onto the range from minVal to maxVal.
     * Values >100 return maxVal, <0 return minVal.
     */
    public final float interpolate(int progress, float minVal, float maxVal)
    {
        // Progress outside 0-100 returns an end value without blending: 120 gives maxVal and -5
        // gives minVal.
        if (progress > 100)
            return maxVal;
        if (progress < 0)
            return minVal;

        // The input range is fixed at 0 to 100, so position is progress divided by 100.
        float input0 = 0, input1 = 100;
        float range = input1 - input0;
        // Example: progress 50 gives position 0.5, which is passed to MathUtils.blend().
        float position = (progress - input0) / range;

        // maxVal, minVal, the position and minVal again go to MathUtils.blend, whose result is
        // returned for in-range progress.
        return MathUtils.blend(maxVal, minVal, position, minVal);
    }

    /**
     * Starts the background flicker thread. Flashes the torch briefly on, then
     * leaves it off for {@link #flickerIntervalMs}.
     */
    public final void startFlashing()
    {
        // A second call while the thread runs does nothing, so only one flicker thread exists at a
        // time.
        if (flashThread != null) {
            return;
        }

        // Below Android M there is no helper and no flicker.
        if (flashHelper == null) {
            return;
        }

        // A missing flash shows a toast and closes the activity instead of starting the thread.
        if (!flashAvailable) {
            UiUtils.showToast(this, "Flash is not accessible!", false, 0, 0);
            finish();
            return;
        }

        flashThread = new Thread()
        {
            @Override
            public void run()
            {
                int sdkVersion = Build.VERSION.SDK_INT;

                try {
                    Thread currentThread = Thread.currentThread();

                    // Nothing to flash without a usable torch
                    if (flashHelper == null || sdkVersion < Build.VERSION_CODES.M) {
                        return;
                    }

                    // The loop runs while flashThread still refers to this thread; stopFlashing
                    // clears the field and interrupts, which ends either the check or the sleep.
                    while (flashThread == currentThread) {
                        // Each cycle lights the torch for about 1 ms and then leaves it dark for
                        // flickerIntervalMs, read fresh each time.
                        flashHelper.turnOn();
                        Thread.sleep(1);
                        flashHelper.turnOff();
                        Thread.sleep(flickerIntervalMs);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt from stopFlashing lands here during a sleep; the torch is
                    // switched off before the thread ends.
                    e.printStackTrace();

                    if (flashHelper != null && sdkVersion >= Build.VERSION_CODES.M) {
                        flashHelper.turnOff();
                    }
                }

                // A normal loop exit also leaves the torch off.
                if (flashHelper != null && sdkVersion >= Build.VERSION_CODES.M) {
                    flashHelper.turnOff();
                }
            }
        };

        // The torch is switched off before the thread starts, so each run begins dark.
        if (flashHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flashHelper.turnOff();
        }

        /* Run the flicker thread at top priority */
        flashThread.setPriority(Thread.MAX_PRIORITY);
        flashThread.start();
        flashThread.setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * Stops the background flicker thread and turns the torch off.
     */
    public final void stopFlashing()
    {
        int sdkVersion = Build.VERSION.SDK_INT;

        // Without a helper no flicker thread can have started, since startFlashing returns early
        // on null.
        if (flashHelper == null) {
            // No torch to turn off
            return;
        }

        if (flashThread != null) {
            // The field is cleared before the interrupt, so the thread's loop check fails even if
            // the interrupt arrives while it is not sleeping.
            Thread thread = flashThread;
            flashThread = null;
            thread.interrupt();

            if (flashHelper != null && sdkVersion >= Build.VERSION_CODES.M) {
                flashHelper.turnOff();
            }
        }

        // The torch is switched off even when no thread was running.
        if (flashHelper != null && sdkVersion >= Build.VERSION_CODES.M) {
            flashHelper.turnOff();
        }
    }

    /**
     * Swaps visible layout container and assigns background container
     * references based on current effect mode. Split uses up to 4 views,
     * matrix 8, ladder 6, the others 1.
     */
    public final void updateLayoutVisibility()
    {
        // Hide all effect views, show only the active one
        UiUtils.hideView(this, R.id.llSplit);
        UiUtils.hideView(this, R.id.llMatrix);
        UiUtils.hideView(this, R.id.llWhole);
        UiUtils.hideView(this, R.id.llLadder);

        // Modes 0 and 2 paint only background0, which becomes the llWhole container itself.
        if (effectMode == 0 || effectMode == 2) {
            UiUtils.showView(this, R.id.llWhole);
            background0 = (LinearLayout) findViewById(R.id.llWhole);
        }

        if (effectMode == 1) {
            // Split always shows two panels; the third joins when hasThirdColor or hasFourthColor
            // is set, and the fourth only with hasFourthColor.
            UiUtils.showView(this, R.id.llSplit);
            background0 = (LinearLayout) findViewById(R.id.llMainBackground0);
            background1 = (LinearLayout) findViewById(R.id.llMainBackground1);
            background2 = (LinearLayout) findViewById(R.id.llMainBackground2);
            background3 = (LinearLayout) findViewById(R.id.llMainBackground3);
            background0.setVisibility(View.VISIBLE);
            background1.setVisibility(View.VISIBLE);
            background2.setVisibility(View.GONE);
            background3.setVisibility(View.GONE);

            if (hasFourthColor) {
                background2.setVisibility(View.VISIBLE);
                background3.setVisibility(View.VISIBLE);
            }

            if (hasThirdColor) {
                background2.setVisibility(View.VISIBLE);
            }
        }

        if (effectMode == 3) {
            // The matrix uses eight cells, the same views onCreate first assigned.
            UiUtils.showView(this, R.id.llMatrix);
            background0 = (LinearLayout) findViewById(R.id.llMatrixBackground0);
            background1 = (LinearLayout) findViewById(R.id.llMatrixBackground1);
            background2 = (LinearLayout) findViewById(R.id.llMatrixBackground2);
            background3 = (LinearLayout) findViewById(R.id.llMatrixBackground3);
            background4 = (LinearLayout) findViewById(R.id.llMatrixBackground4);
            background5 = (LinearLayout) findViewById(R.id.llMatrixBackground5);
            background6 = (LinearLayout) findViewById(R.id.llMatrixBackground6);
            background7 = (LinearLayout) findViewById(R.id.llMatrixBackground7);
        }

        if (effectMode == 4) {
            // The ladder uses six rows; background6 and background7 keep earlier views and are not
            // painted in this mode.
            UiUtils.showView(this, R.id.llLadder);
            background0 = (LinearLayout) findViewById(R.id.llLadderBackground0);
            background1 = (LinearLayout) findViewById(R.id.llLadderBackground1);
            background2 = (LinearLayout) findViewById(R.id.llLadderBackground2);
            background3 = (LinearLayout) findViewById(R.id.llLadderBackground3);
            background4 = (LinearLayout) findViewById(R.id.llLadderBackground4);
            background5 = (LinearLayout) findViewById(R.id.llLadderBackground5);
        }

        // Applies the saved slider value so the periods match it after every layout change.
        applyProgress(savedProgress);
    }

    // =========================================================================
    // START: Animating the effects using team colors and periodicity
    // =========================================================================

    /**
     * Animation task - runs color-cycling effects on the background layouts.
     */
    @SuppressLint("StaticFieldLeak")
    public class AnimationTask extends AsyncTask<Integer, Integer, Void>
    {
        /**
         * Repaint requests published but not yet handled on the UI thread; the worker increments
         * it and onProgressUpdate decrements it, both under the task's lock.
         */
        public int pendingUpdates;
        /**
         * Cap on queued repaints; once reached, the worker skips ticks until the UI thread catches
         * up.
         */
        public int maxPendingUpdates = 10;
        /**
         * Time origin of the animation, set in onPreExecute.
         */
        public long startTime;
        /**
         * Sleep between ticks, 20 ms from onPreExecute, giving at most about 50 repaint requests
         * per second.
         */
        public int delayMs;

        @Override
        public Void doInBackground(Integer... integers)
        {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            // Loops until cancelled; cancel(true) from onPause interrupts the sleep, the exception
            // is printed, and the isCancelled check below breaks out.
            while (!isCancelled()) {
                try {
                    Thread.sleep(delayMs);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (isCancelled()) {
                    break;
                }

                // Only this worker increments the count, so queued repaints never exceed
                // maxPendingUpdates.
                if (pendingUpdates < maxPendingUpdates) {
                    /* Limit the number of updates waiting for the UI thread */
                    synchronized (this) {
                        pendingUpdates += 1;
                    }
                    // publishProgress makes AsyncTask run onProgressUpdate on the UI thread.
                    publishProgress(0);
                }
            }

            return null;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the worker starts, so these values are set
            // before the first tick.
            pendingUpdates = 0;
            startTime = SystemClock.elapsedRealtime();
            delayMs = 20; /* Milliseconds between rotation/color cycle steps */
        }

        @Override
        public void onProgressUpdate(Integer... updates)
        {
            super.onProgressUpdate(updates);

            // The phase comes from elapsed time rather than from the number of handled ticks, so
            // skipped ticks do not slow the animation.
            double elapsed = (double) (SystemClock.elapsedRealtime() - startTime);
            double duration = rotationPeriodMs;

            /* Angle grows by about 2π per rotation period. */
            double angle = elapsed / duration * 6.283F;
            // angle / 6.283 equals the elapsed periods; with a 1000 ms period and 2500 ms elapsed
            // that is 2.5, so four colors give slot 2 and two colors slot 0.
            int activeSegment = 0;

            // Case 0 falls through to case 1 and shares its slot choice.
            switch (effectMode) {

                case 0:

                case 1:

                    // The number of colors in use sets the modulus, so activeSegment advances one
                    // slot per rotationPeriodMs and wraps over those colors.
                    if (hasFourthColor) {
                        // 0-3 based on angle
                        activeSegment = (int) (angle / 6.283F) % 4;
                    }
                    else if (hasThirdColor) {
                        // 0-2 based on angle
                        activeSegment = (int) (angle / 6.283F) % 3;
                    }
                    else {
                        // 0-1 based on angle
                        activeSegment = (int) (angle / 6.283F) % 2;
                    }

                    if (hasLowContrast)
                        activeSegment = 0; // Cancel rotation, only the first color.

                    break;

                case 2:

                    // Mode 2 advances six steps per period with twice as many steps as colors, so
                    // every color is followed by a black step; with a 300 ms period a step lasts
                    // 50 ms.
                    if (hasFourthColor) {
                        // 0-7 based on angle
                        activeSegment = (int) (6.0D * angle / 6.283F) % 8;
                    }
                    else if (hasThirdColor) {
                        // 0-5 based on angle
                        activeSegment = (int) (6.0D * angle / 6.283F) % 6;
                    }
                    else if (hasLowContrast) {
                        // 0-1 based on angle
                        activeSegment = (int) (6.0D * angle / 6.283F) % 2;
                    }
                    else {
                        // 0-3 based on angle
                        activeSegment = (int) (6.0D * angle / 6.283F) % 4;
                    }

                    break;

                case 3:

                    if (hasFourthColor) {
                        // 0-3 based on angle
                        activeSegment = (int) (angle / 6.283F) % 4;
                    }
                    else if (hasThirdColor) {
                        // 0-2 based on angle
                        activeSegment = (int) (angle / 6.283F) % 3;
                    }
                    else {
                        // 0-1 based on angle
                        activeSegment = (int) (angle / 6.283F) % 2;
                    }

                    if (hasLowContrast)
                        activeSegment = 0; // Cancel rotation, only the first color.

                    break;

                case 4:

                    // Mode 4 advances 2.5 steps per period, so with a 1000 ms period each step
                    // lasts 400 ms.
                    if (hasFourthColor) {
                        // 0-3 based on angle
                        activeSegment = (int) (2.5D * angle / 6.283F) % 4;
                    }
                    else if (hasThirdColor) {
                        // 0-2 based on angle
                        activeSegment = (int) (2.5D * angle / 6.283F) % 3;
                    }
                    else {
                        // 0-1 based on angle
                        activeSegment = (int) (2.5D * angle / 6.283F) % 2;
                    }

                    break;
            }

            if (effectMode == 0) {

                // The pulse |sin(angle)| peaks twice per period and reaches 0 at each multiple of
                // π.
                float brightness = (float) Math.abs(Math.sin(angle));

                MathUtils.paintSegment(brightness,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
            }
            else if (effectMode == 2) {

                // Even steps show the next color, odd steps black
                if (activeSegment % 2 == 0) {

                    // Step 2k shows slot k; with eight steps slots 0-3 appear in turn with black
                    // between them.
                    int cycle = activeSegment / 2;
                    background0.setBackgroundColor(ColorUtils.hsvToColor(hues[cycle],
                            saturations[cycle],
                            values[cycle]));
                }
                else {
                    background0.setBackgroundColor(Color.BLACK);
                }
            }

            /* Split: the segments pulse out of phase with each other */
            if (effectMode == 1 && hasFourthColor) {
                // Each panel takes the slot after the previous panel's, so the colors shift one
                // panel along every period; the first two pulses are |sin(angle - 1.57)| and
                // |sin(angle)|, and MathUtils.phaseShifted receives offsets of 1.57 and 3.14.
                float angleOffset90 = (float) Math.abs(Math.sin(angle - 1.57F));
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);
                float angle180 = (float) MathUtils.phaseShifted(angle, 3.14F);

                MathUtils.paintSegment(angleOffset90,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(angle0,
                        values[(activeSegment + 1) % 4],
                        hues[(activeSegment + 1) % 4],
                        saturations[(activeSegment + 1) % 4],
                        background1);
                MathUtils.paintSegment(angle90,
                        values[(activeSegment + 2) % 4],
                        hues[(activeSegment + 2) % 4],
                        saturations[(activeSegment + 2) % 4],
                        background2);
                MathUtils.paintSegment(angle180,
                        values[(activeSegment + 3) % 4],
                        hues[(activeSegment + 3) % 4],
                        saturations[(activeSegment + 3) % 4],
                        background3);
            }
            else if (effectMode == 1 && hasThirdColor) {
                // Three-color split: the same pattern with indices modulo 3 over three panels.
                float angleOffset90 = (float) Math.abs(Math.sin(angle - 1.57F));
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);

                MathUtils.paintSegment(angleOffset90,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(angle0,
                        values[((activeSegment + 1) % 3)],
                        hues[(activeSegment + 1) % 3],
                        saturations[(activeSegment + 1) % 3],
                        background1);
                MathUtils.paintSegment(angle90,
                        values[(activeSegment + 2) % 3],
                        hues[(activeSegment + 2) % 3],
                        saturations[(activeSegment + 2) % 3],
                        background2);
            }
            else if (effectMode == 1) {
                // Two-color split: the two panels swap colors each period.
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);

                MathUtils.paintSegment(angle0,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(angle90,
                        values[(activeSegment + 1) % 2],
                        hues[(activeSegment + 1) % 2],
                        saturations[(activeSegment + 1) % 2],
                        background1);
            }

            // Four-color matrix: backgrounds 0, 4, 1 and 5 receive the color value first and the
            // pulse second, while 6, 2, 3 and 7 receive them the other way round; each group steps
            // through the four slots from activeSegment.
            if (effectMode == 3 && hasFourthColor) {
                float angleOffset90 = (float) Math.abs(Math.sin(angle - 1.57F));
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);
                float angle180 = (float) MathUtils.phaseShifted(angle, 3.14F);

                MathUtils.paintSegment(values[activeSegment],
                        angleOffset90,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(values[((activeSegment + 1) % 4)],
                        angle0,
                        hues[(activeSegment + 1) % 4],
                        saturations[(activeSegment + 1) % 4],
                        background4);
                MathUtils.paintSegment(values[((activeSegment + 2) % 4)],
                        angle90,
                        hues[(activeSegment + 2) % 4],
                        saturations[(activeSegment + 2) % 4],
                        background1);
                MathUtils.paintSegment(values[((activeSegment + 3) % 4)],
                        angle180,
                        hues[(activeSegment + 3) % 4],
                        saturations[(activeSegment + 3) % 4],
                        background5);
                MathUtils.paintSegment(angleOffset90,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background6);
                MathUtils.paintSegment(angle0,
                        values[((activeSegment + 1) % 4)],
                        hues[(activeSegment + 1) % 4],
                        saturations[(activeSegment + 1) % 4],
                        background2);
                MathUtils.paintSegment(angle90,
                        values[((activeSegment + 2) % 4)],
                        hues[(activeSegment + 2) % 4],
                        saturations[(activeSegment + 2) % 4],
                        background3);
                MathUtils.paintSegment(angle180,
                        values[((activeSegment + 3) % 4)],
                        hues[(activeSegment + 3) % 4],
                        saturations[(activeSegment + 3) % 4],
                        background7);
            }
            else if (effectMode == 3 && hasThirdColor) {
                // Three-color matrix: taken in the order 0, 4, 1, 5, 2, 6, 3, 7, the cells get
                // slots activeSegment, +1, +2 modulo 3 in turn.
                float angleOffset90 = (float) Math.abs(Math.sin(angle - 1.57F));
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);

                MathUtils.paintSegment(values[activeSegment],
                        angleOffset90,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(values[((activeSegment + 1) % 3)],
                        angle0,
                        hues[(activeSegment + 1) % 3],
                        saturations[(activeSegment + 1) % 3],
                        background4);
                MathUtils.paintSegment(values[((activeSegment + 2) % 3)],
                        angle90,
                        hues[(activeSegment + 2) % 3],
                        saturations[(activeSegment + 2) % 3],
                        background1);
                MathUtils.paintSegment(values[activeSegment],
                        angleOffset90,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background5);
                MathUtils.paintSegment(values[((activeSegment + 1) % 3)],
                        angle0,
                        hues[(activeSegment + 1) % 3],
                        saturations[(activeSegment + 1) % 3],
                        background2);
                MathUtils.paintSegment(angle90,
                        values[((activeSegment + 2) % 3)],
                        hues[(activeSegment + 2) % 3],
                        saturations[(activeSegment + 2) % 3],
                        background6);
                MathUtils.paintSegment(angleOffset90,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background3);
                MathUtils.paintSegment(angle0,
                        values[((activeSegment + 1) % 3)],
                        hues[(activeSegment + 1) % 3],
                        saturations[(activeSegment + 1) % 3],
                        background7);
            }
            else if (effectMode == 3) {
                // Two-color matrix: each cell takes activeSegment with the |sin(angle)| pulse or
                // the other slot with the phase-shifted pulse.
                float angle0 = (float) Math.abs(Math.sin(angle));
                float angle90 = (float) MathUtils.phaseShifted(angle, 1.57F);

                MathUtils.paintSegment(values[activeSegment],
                        angle0,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background0);
                MathUtils.paintSegment(values[((activeSegment + 1) % 2)],
                        angle90,
                        hues[(activeSegment + 1) % 2],
                        saturations[(activeSegment + 1) % 2],
                        background1);
                MathUtils.paintSegment(values[activeSegment],
                        angle0,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background2);
                MathUtils.paintSegment(values[((activeSegment + 1) % 2)],
                        angle90,
                        hues[(activeSegment + 1) % 2],
                        saturations[(activeSegment + 1) % 2],
                        background3);
                MathUtils.paintSegment(values[activeSegment],
                        angle0,
                        hues[activeSegment],
                        saturations[activeSegment],
                        background7);
                MathUtils.paintSegment(values[((activeSegment + 1) % 2)],
                        angle90,
                        hues[(activeSegment + 1) % 2],
                        saturations[(activeSegment + 1) % 2],
                        background6);
                MathUtils.paintSegment(angle0,
                        values[activeSegment],
                        hues[activeSegment],
                        saturations[activeSegment],
                        background5);
                MathUtils.paintSegment(angle90,
                        values[((activeSegment + 1) % 2)],
                        hues[(activeSegment + 1) % 2],
                        saturations[(activeSegment + 1) % 2],
                        background4);
            }

            // Ladder rows get flat colors without pulses; rows 4 and 5 repeat the slots of rows 0
            // and 1.
            if (getEffectMode(FanlightActivity.this) == 4 && hasFourthColor(FanlightActivity.this)) {
                getBackground0(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground1(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 4)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 4)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 4)]));
                getBackground2(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 2) % 4)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 2) % 4)],
                        getValues(FanlightActivity.this)[((activeSegment + 2) % 4)]));
                getBackground3(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 3) % 4)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 3) % 4)],
                        getValues(FanlightActivity.this)[((activeSegment + 3) % 4)]));
                getBackground4(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[(activeSegment % 4)],
                        getSaturations(FanlightActivity.this)[(activeSegment % 4)],
                        getValues(FanlightActivity.this)[(activeSegment % 4)]));
                getBackground5(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 4)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 4)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 4)]));
            }
            else if (getEffectMode(FanlightActivity.this) == 4 && hasThirdColor(FanlightActivity.this)) {
                // Three colors: rows 3 to 5 repeat the slots of rows 0 to 2.
                getBackground0(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground1(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 3)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 3)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 3)]));
                getBackground2(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 2) % 3)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 2) % 3)],
                        getValues(FanlightActivity.this)[((activeSegment + 2) % 3)]));
                getBackground3(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground4(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 3)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 3)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 3)]));
                getBackground5(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 2) % 3)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 2) % 3)],
                        getValues(FanlightActivity.this)[((activeSegment + 2) % 3)]));
            }
            else if (getEffectMode(FanlightActivity.this) == 4) {
                // Two colors: the rows alternate between the two slots.
                getBackground0(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground1(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 2)]));
                getBackground2(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground3(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 2)]));
                getBackground4(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[activeSegment],
                        getSaturations(FanlightActivity.this)[activeSegment],
                        getValues(FanlightActivity.this)[activeSegment]));
                getBackground5(FanlightActivity.this).setBackgroundColor(ColorUtils.hsvToColor(getHues(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getSaturations(FanlightActivity.this)[((activeSegment + 1) % 2)],
                        getValues(FanlightActivity.this)[((activeSegment + 1) % 2)]));
            }

            // Each handled update removes one from the backlog, with a floor at 0.
            synchronized (this) {
                pendingUpdates = pendingUpdates - 1;

                if (pendingUpdates < 0) {
                    pendingUpdates = 0;
                }
            }
        }
    }

    // ========================================================================
    // END: Animating the effects using team colors and periodicity
    // ========================================================================
}
