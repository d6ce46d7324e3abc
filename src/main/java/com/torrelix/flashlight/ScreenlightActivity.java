package com.torrelix.flashlight;

import androidx.core.view.GestureDetectorCompat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import common.math.MathUtils;
import common.ui.UiUtils;
import app.util.AppPrefs;
import app.util.TorchController;
import app.util.ColorUtils;
import app.flashlight.ScreenCloseListener;
import app.flashlight.ScreenlightMode1Listener;
import app.flashlight.ScreenlightMode2Listener;
import app.flashlight.ScreenlightMode3Listener;
import app.flashlight.ScreenlightMode4Listener;
import app.flashlight.ScreenlightMode5Listener;
import app.common.flashlight.LegacyTorch;
import app.flashlight.FlashPulseRunnable;
import app.flashlight.MaxBrightnessClickListener;
import app.flashlight.ResetBrightnessClickListener;
import app.flashlight.ScreenlightSeekBarListener;
import app.flashlight.TempClickListener;
import app.flashlight.ScreenFlashToggleClickListener;

public class ScreenlightActivity extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	public AppPrefs preferences;
	/**
	 * Changing the mode requires updating both applyEffectProgress and updateColorTempLabel.
	 */
	public int colorTempMode = 0; 	// 0=day, 1=sun, 2=candle, 3=low cool, 4=high cool
	
	public enum ScreenlightEffect {
		EFFECT_WHITEBULB,
		EFFECT_WHITEBULB_FULL, // Always starts at full brightness
		EFFECT_COLORBULB,
		EFFECT_COLORTRANS,
		EFFECT_LIGHTHOUSE,
		EFFECT_DISCOSTROBE,
		EFFECT_EMERGENCYSTROBE;

		// Intent extra key for the effect ordinal
		public static final String EXTRA_EFFECT = ScreenlightEffect.class.getName();
	}
	
	public LinearLayout backgroundLayout;
	public LinearLayout backgroundLayout2; // Used for optional second background
	public ImageView trafficImage;
	public ImageView lightImage;
	public int lastTrafficMode = 0;
	
	public ScreenlightEffect effect;
	public GestureDetectorCompat gestureHelper;
	public LegacyTorch flashController = null;
	public TorchController cameraController = null;
	public boolean flashAvailable = false;
	public ProgressTask progressTask;
	public Thread flashThread;
	public SeekBar seekBar;
	
	/**
	 * This is only a starting value. onCreate overwrites it from the stored seek bar position for
	 * the pulsing effects.
	 */
	public int pulsePeriod = 5000;
	/**
	 * For color transition this field holds the hue in degrees rather than a brightness. A value
	 * of -1 forces the next frame to paint.
	 */
	public int lastBrightness;		// Used to avoid flicker
	public int lastBrightness2;	// Used to avoid flicker (second background)
	public int emergencyMode;
	public int colorTransMode;

	/**
	 * Static entry points that forward to the instance methods of the given activity.
	 */
	public static void storeEffectProgress(ScreenlightActivity activity, int progress) {
		activity.saveEffectProgress(progress);
	}

	public static void updateEffectProgress(ScreenlightActivity activity, int progress) {
		activity.applyEffectProgress(progress);
	}

    /**
     * Store emergency light mode
     * @param mode
     */
    public static void saveEmergencyValue(ScreenlightActivity activity, int mode) {
    	AppPrefs prefs = activity.preferences;
    	SharedPreferences.Editor editor = prefs.editor;
    	if (editor != null) {
	    	editor.putInt("gui_screen_emergency_val", mode);
	    	prefs.editor.commit();
    	}
    	// The field is re-read from preferences instead of being assigned the argument. If there
    	// is no editor, the field keeps the previously stored mode.
    	activity.emergencyMode = activity.preferences.getInt("gui_screen_emergency_val", 0);
    }
    
    /**
     * Store color transition mode
     * @param mode
     */
    public static void saveColorTransValue(ScreenlightActivity activity, int mode) {
    	AppPrefs prefs = activity.preferences;
    	SharedPreferences.Editor editor = prefs.editor;
    	if (editor != null) {
	    	editor.putInt("gui_screen_colortrans_val", mode);
	    	prefs.editor.commit();
    	}
    	activity.colorTransMode = activity.preferences.getInt("gui_screen_colortrans_val", 0);
    }

    /**
     * Store the mode picked by an effect button (main = 1 ... aux4 = 5)
     * @param mode
     */
    public static void setMode(ScreenlightActivity activity, int mode) {
    	if (activity.effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE) {
    		saveEmergencyValue(activity, mode);
    	} else if (activity.effect == ScreenlightEffect.EFFECT_COLORTRANS) {
    		saveColorTransValue(activity, mode);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		preferences = new AppPrefs(this, false);
		
		// Get intent extra params
        Intent intent = getIntent();
        if (!intent.hasExtra(ScreenlightEffect.EXTRA_EFFECT)) {
        	effect = ScreenlightEffect.EFFECT_WHITEBULB;
        } else {
        	// The extra is an index into values(), and it is not range-checked. It must be 0..6,
        	// so reordering or inserting constants changes which effect existing callers open.
        	effect = ScreenlightEffect.values()[intent.getIntExtra(ScreenlightEffect.EXTRA_EFFECT, 0)];
        }

		// requestWindowFeature has to run before setContentView below, or the window rejects the
		// feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        gestureHelper = new GestureDetectorCompat(this, this);
			
        // Emergency strobe and color transition each use their own layout, which provides the aux
        // buttons and the second background. All other effects share one layout.
        if (effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE) {
        	setContentView(R.layout.b_screenlight2);
        } else if (effect == ScreenlightEffect.EFFECT_COLORTRANS) {
        	setContentView(R.layout.b_screenlight2b);
        } else {
        	setContentView(R.layout.b_screenlight);
        }
        
		backgroundLayout = (LinearLayout) findViewById(R.id.llMainBackground);
		// Optional (in case portrait or landscape)
		backgroundLayout2 = (LinearLayout) findViewById(R.id.llMainBackground2);
		trafficImage = (ImageView) findViewById(R.id.imgTraffic);
		lightImage = (ImageView) findViewById(R.id.imgLight);
		
		// Set GUI button start states on every start
		SharedPreferences.Editor editor = preferences.editor;
		if (editor != null) {
			editor.putInt("gui_screen_flash_val", 0);
			preferences.editor.commit();
		}
		editor = preferences.editor;
		if (editor != null) {
			// Emergency strobe always starts in mode 1. onResume reads this value back into
			// emergencyMode.
			editor.putInt("gui_screen_emergency_val", 1);
			preferences.editor.commit();
		}
		
		if (backgroundLayout != null) {
			backgroundLayout.setBackgroundColor(Color.BLACK);	// Startup black background
		}
		// Optional (in case portrait or landscape)
		if (backgroundLayout2 != null) {
			backgroundLayout2.setBackgroundColor(Color.BLACK);	// Startup black background
		}
        
        // Get image view levels
        final ImageView leftLamp = (ImageView)findViewById(R.id.imgBackgroundLeftLamp);
        final ImageView rightLamp = (ImageView)findViewById(R.id.imgBackgroundRightLamp);
        final ImageView centerIcon = (ImageView)findViewById(R.id.imgBackgroundCenterIcon);
        // Emergency strobe and color transition leave these views as their layouts define them.
        switch (effect) {
		case EFFECT_WHITEBULB:
		case EFFECT_WHITEBULB_FULL:
			leftLamp.setVisibility(View.INVISIBLE);
			rightLamp.setVisibility(View.INVISIBLE);
			centerIcon.setVisibility(View.VISIBLE);
			break;
		case EFFECT_COLORBULB:
			leftLamp.setVisibility(View.VISIBLE);
			rightLamp.setVisibility(View.VISIBLE);
			centerIcon.setVisibility(View.INVISIBLE);
			break;
		case EFFECT_LIGHTHOUSE:
			leftLamp.setVisibility(View.INVISIBLE);
			rightLamp.setVisibility(View.INVISIBLE);
			centerIcon.setImageResource(R.drawable.lighthouse);
			centerIcon.setVisibility(View.VISIBLE);
			break;
		case EFFECT_DISCOSTROBE:
			leftLamp.setVisibility(View.INVISIBLE);
			rightLamp.setVisibility(View.INVISIBLE);
			centerIcon.setImageResource(R.drawable.disco);
			centerIcon.setVisibility(View.VISIBLE);
			break;
		case EFFECT_EMERGENCYSTROBE:
		case EFFECT_COLORTRANS:
			break;
		default:
			leftLamp.setVisibility(View.INVISIBLE);
			rightLamp.setVisibility(View.INVISIBLE);
			centerIcon.setVisibility(View.INVISIBLE);
			break;
		}
		
        // Get button/text levels
        final TextView tvSeekBar = (TextView)findViewById(R.id.tvSeekBar);
        ImageButton butMin = (ImageButton)findViewById(R.id.butMin);
		ImageButton butMax = (ImageButton)findViewById(R.id.butMax);
        switch (effect) {
		case EFFECT_WHITEBULB:
		case EFFECT_WHITEBULB_FULL:
			tvSeekBar.setVisibility(View.VISIBLE);
			butMin.setVisibility(View.VISIBLE);
			butMin.setEnabled(true);
			butMin.setImageResource(R.drawable.ic_scr_bulb_min); // Set custom color scheme depending on effect
			butMax.setVisibility(View.VISIBLE);
			butMax.setEnabled(true);
			butMax.setImageResource(R.drawable.ic_scr_bulb_max); // Set custom color scheme depending on effect
			break;
		case EFFECT_COLORBULB:
			tvSeekBar.setVisibility(View.INVISIBLE);
			butMin.setVisibility(View.VISIBLE);
			butMin.setEnabled(true);
			butMin.setImageResource(R.drawable.ic_scr_arrow_min); // Set custom color scheme depending on effect
			butMax.setVisibility(View.VISIBLE);
			butMax.setEnabled(true);
			butMax.setImageResource(R.drawable.ic_scr_arrow_max); // Set custom color scheme depending on effect
			break;
		case EFFECT_COLORTRANS:
		case EFFECT_LIGHTHOUSE:
		case EFFECT_DISCOSTROBE:
		case EFFECT_EMERGENCYSTROBE:
			butMin.setVisibility(View.VISIBLE);
			butMin.setEnabled(true);
			butMin.setImageResource(R.drawable.ic_scr_arrow_min); // Set custom color scheme depending on effect
			butMax.setVisibility(View.VISIBLE);
			butMax.setEnabled(true);
			butMax.setImageResource(R.drawable.ic_scr_arrow_max); // Set custom color scheme depending on effect
			break;
		default:
			tvSeekBar.setVisibility(View.INVISIBLE);
			butMin.setVisibility(View.INVISIBLE);
			butMin.setEnabled(false);
			butMax.setVisibility(View.INVISIBLE);
			butMax.setEnabled(false);
			break;
		}
        
		// Emergency strobe: hide animated "swing finger" on startup
		if (effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE) {
		    View swingView = findViewById(R.id.ivSwingFinger);
		    if (null != swingView) {
		    	swingView.setVisibility(View.INVISIBLE);
		    }
		}
        
		// Set button properties and button handlers
		ImageButton butBack = (ImageButton)findViewById(R.id.butBack);
		butBack.setOnClickListener(new ScreenCloseListener(this));
		
		seekBar = (SeekBar) findViewById(R.id.seekBar);
	    if (effect == ScreenlightEffect.EFFECT_WHITEBULB ||
	    	effect == ScreenlightEffect.EFFECT_WHITEBULB_FULL ||
	    	effect == ScreenlightEffect.EFFECT_COLORBULB ||
	    	effect == ScreenlightEffect.EFFECT_LIGHTHOUSE ||
	    	effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE ||
	    	effect == ScreenlightEffect.EFFECT_DISCOSTROBE ||
	    	effect == ScreenlightEffect.EFFECT_COLORTRANS) {
			// Enable seek bar
			seekBar.setMax(100); // Our level will be in percent
			// The listener is attached before setProgress, so a stored value different from the
			// current bar position runs through the listener. setProgress gives no callback when
			// the value is unchanged (for example, a stored 0), so the effect is also applied
			// explicitly on the next line.
			seekBar.setOnSeekBarChangeListener(new ScreenlightSeekBarListener(this));
			seekBar.setProgress(getEffectProgress());	// Set bar level to preference
			applyEffectProgress(getEffectProgress());
	    	butMin.setOnClickListener(new ResetBrightnessClickListener(this));
			butMax.setOnClickListener(new MaxBrightnessClickListener(this));
	    } else {
	    	// Disable seek bar
	    	seekBar.setEnabled(false);
	    	seekBar.setVisibility(View.INVISIBLE);
	    }

	    // Add actions to effect buttons
		ImageButton butMain = (ImageButton)findViewById(R.id.butMain);
		ImageButton butAux1 = (ImageButton)findViewById(R.id.butAux1);
		ImageButton butAux2 = (ImageButton)findViewById(R.id.butAux2);
		// aux4 is only given a listener for emergency strobe and color transition. No branch here
		// hides it.
		ImageButton butAux3 = (ImageButton)findViewById(R.id.butAux3);
		ImageButton butAux4 = (ImageButton)findViewById(R.id.butAux4);
		if (effect == ScreenlightEffect.EFFECT_WHITEBULB ||
			effect == ScreenlightEffect.EFFECT_WHITEBULB_FULL ||
			effect == ScreenlightEffect.EFFECT_COLORBULB ||
			effect == ScreenlightEffect.EFFECT_LIGHTHOUSE) {
			butMain.setOnClickListener(new ScreenFlashToggleClickListener(this));
			butAux1.setEnabled(false);
			butAux1.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux2.setEnabled(false);
			butAux2.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux3.setEnabled(false);
			butAux3.setVisibility(ImageButton.GONE);	// Remove from layout
		} else if (effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE) {
			butMain.setOnClickListener(new ScreenlightMode1Listener(this));
			butAux1.setOnClickListener(new ScreenlightMode2Listener(this));
			butAux2.setOnClickListener(new ScreenlightMode3Listener(this));
			butAux3.setOnClickListener(new ScreenlightMode4Listener(this));
			butAux4.setOnClickListener(new ScreenlightMode5Listener(this));
		} else if (effect == ScreenlightEffect.EFFECT_COLORTRANS) {
			butMain.setOnClickListener(new ScreenlightMode1Listener(this));
			butAux1.setOnClickListener(new ScreenlightMode2Listener(this));
			butAux2.setOnClickListener(new ScreenlightMode3Listener(this));
			butAux3.setOnClickListener(new ScreenlightMode4Listener(this));
			butAux4.setOnClickListener(new ScreenlightMode5Listener(this));
		} else {
			butMain.setEnabled(false);
			butMain.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux1.setEnabled(false);
			butAux1.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux2.setEnabled(false);
			butAux2.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux3.setEnabled(false);
			butAux3.setVisibility(ImageButton.GONE);	// Remove from layout
		}
		
		// aux1 was removed from the layout just above. For the white bulb it is shown again
		// because it serves as the color-temperature button.
		if (effect == ScreenlightEffect.EFFECT_WHITEBULB) {
			butAux1.setEnabled(true);	// This is the TEMP button
			butAux1.setVisibility(ImageButton.VISIBLE);
		}

		// Only one controller is non-null at a time: TorchController from API 23 on,
		// LegacyTorch below it. Both stay null for the emergency and color transition effects,
		// and later code tells effects apart by checking both for null.
		if ((effect != ScreenlightEffect.EFFECT_EMERGENCYSTROBE) && (effect != ScreenlightEffect.EFFECT_COLORTRANS)) {
			// Get flash module instance
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				cameraController = new TorchController(this);
				flashController = null;
			} else {
				flashController = new LegacyTorch(this, 0);
				cameraController = null;
			}
		} else {
			flashController = null;
			cameraController = null;
		}
    }
    
    /** On touch event dispatch, notify gesture helper of incoming event. */
    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        if (gestureHelper != null) {
            gestureHelper.onTouchEvent(e);
        }
        return super.onTouchEvent(e);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    

	@Override
	public void onStop()
	{
	    super.onStop();
	}

	@Override
	public void onStart()
	{
	    super.onStart();
	}

    @Override
    public void onPause() {

    	switch (effect) {
		case EFFECT_DISCOSTROBE:
			if ((flashController == null) && (cameraController == null)) {
				break;
			}
			// The field is cleared before the interrupt. onResume starts a new pulse thread only
			// while flashThread is null, so the field must be cleared here for the strobe to
			// restart after a pause.
			if (flashThread != null) {
				Thread fThread = flashThread;
				flashThread = null;
				fThread.interrupt();
				
				if (cameraController != null) {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						cameraController.turnOff();
					}
				} else  if (flashController != null) {
					flashController.setFlashMode(LegacyTorch.MODE_OFF);
				}
			}
			if (cameraController != null) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					cameraController.turnOff();
				}
			} else  if (flashController != null) {
				flashController.setFlashMode(LegacyTorch.MODE_OFF);
			}
			break;
		case EFFECT_COLORTRANS:
		case EFFECT_LIGHTHOUSE:
		case EFFECT_EMERGENCYSTROBE:
			// The field is not cleared here. onResume replaces it with a fresh task, since an
			// AsyncTask can execute only once.
			if (progressTask != null) {
				progressTask.cancel(true);
			}
			break;
		default:
			break;
		}
    	
		// The flash hardware is released or turned off on every pause. onResume reopens it and
		// recomputes flashAvailable.
		if ((flashController != null) || (cameraController != null)) {
			if ((effect != ScreenlightEffect.EFFECT_EMERGENCYSTROBE) && effect != ScreenlightEffect.EFFECT_COLORTRANS) {
				if (flashController != null) {
					flashController.release();
				} else if (cameraController != null) {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						cameraController.turnOff();
					}
				}
			}
		}
		
		// Save selection
		if ((null != seekBar) && (seekBar.getVisibility() != View.INVISIBLE)) {
			saveEffectProgress(seekBar.getProgress());
		}
		
        super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();

		// Update widget
		AppWidget.updateWidgets(this, android.appwidget.AppWidgetManager.getInstance(this), false);

		if (preferences.getBoolean("pref_brightness", true)) {
			// Max brightness requested by preference
			UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
		} else {
			switch(effect) {
				case EFFECT_WHITEBULB:
				case EFFECT_WHITEBULB_FULL:
				case EFFECT_COLORBULB:
				case EFFECT_COLORTRANS:
				case EFFECT_LIGHTHOUSE:
				case EFFECT_EMERGENCYSTROBE:
					UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
					break;
				case EFFECT_DISCOSTROBE:
					UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE); // System default
					break;
				default:
					UiUtils.setScreenBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE); // System default
					break;
			}
		}
		
		if ((effect != ScreenlightEffect.EFFECT_EMERGENCYSTROBE) && (effect != ScreenlightEffect.EFFECT_COLORTRANS)) {
			// flashAvailable is recomputed from false on every resume. It gates the main button
			// and the disco strobe.
			flashAvailable = false;
			// Determine whether it is possible to turn on/off the flash
			if (cameraController != null) { // SDK >= M only! Instance will remain null else!
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					flashAvailable = cameraController.hasFlash();
				}
	        } else { // Android pre-M
	        	if (flashController != null) {
		        	// Limit check to first camera
		        	int numCams = Math.min(flashController.getCameraCount(), 1);
		        	if (numCams == 0) {
		        		// No camera, no Flash!
		        		flashController.release();	// Just to make sure it is properly closed
		        	} else {
		        		// The camera has to open before hasFlash can be queried. On any failure it
		        		// is released so it is not left open.
		        		if (!flashController.openCamera()) {
		        			flashController.release();	// Just to make sure it is properly closed
		        		} else {
		        			flashAvailable = flashController.isFlashAvailable();
		        			if (!flashAvailable) {
		        				flashController.release();	// Just to make sure it is properly closed
		        			}
		        		}
		        	}
	        	}
	        }
    	}
        
		ImageButton butMain = (ImageButton)findViewById(R.id.butMain);
		ImageButton butAux1 = (ImageButton)findViewById(R.id.butAux1);
		ImageButton butAux2 = (ImageButton)findViewById(R.id.butAux2);
		ImageButton butAux3 = (ImageButton)findViewById(R.id.butAux3);
        // Without a flash, these effects fall through to the last branch. That branch removes the
        // main button and also hides the temp button that onCreate made visible for the white
        // bulb.
        if ((effect == ScreenlightEffect.EFFECT_WHITEBULB || effect == ScreenlightEffect.EFFECT_WHITEBULB_FULL ||
        		effect == ScreenlightEffect.EFFECT_COLORBULB || effect == ScreenlightEffect.EFFECT_LIGHTHOUSE) && flashAvailable) {

			butMain.setEnabled(true);	// Top Button is ON/OFF button
			butMain.setVisibility(ImageButton.VISIBLE);
			
            if (effect == ScreenlightEffect.EFFECT_WHITEBULB) {
            	// Set up the color temp button (temp button is visible on white bulb effect only)
    			ImageButton butTemp = (ImageButton)findViewById(R.id.butAux1);
    			if (butTemp != null) {
    				butTemp.setEnabled(true);
    				butTemp.setVisibility(ImageButton.VISIBLE);
    				butTemp.setImageResource(R.drawable.ic_but_screenlight_temp);
    				butTemp.setOnClickListener(new TempClickListener(this));
    			}
    			updateColorTempLabel();
            }
            
            // And set up the main button ON/OFF
			applyFlashState();
        } else if (effect == ScreenlightEffect.EFFECT_EMERGENCYSTROBE) {
			ImageButton butAux4 = (ImageButton)findViewById(R.id.butAux4);

			// Set button icons
			if (butMain != null) {
				UiUtils.setupButton(butMain, true, 0, R.drawable.ic_scr_police_us);
			}
			if (butAux1 != null) {
				UiUtils.setupButton(butAux1, true, 0, R.drawable.ic_scr_police_eu);
			}
			if (butAux2 != null) {
				UiUtils.setupButton(butAux2, true, 0, R.drawable.ic_scr_firecar);
			}
			if (butAux3 != null) {
				UiUtils.setupButton(butAux3, true, 0, R.drawable.ic_scr_ambulance);
			}
			if (butAux4 != null) {
				UiUtils.setupButton(butAux4, true, 0, R.drawable.ic_scr_truck);
			}

			// Restore stored mode from preferences
			emergencyMode = preferences.getInt("gui_screen_emergency_val", 0);
		} else if (effect == ScreenlightEffect.EFFECT_COLORTRANS) {
			ImageButton butAux4 = (ImageButton)findViewById(R.id.butAux4);

			// Set button icons
			if (butMain != null) {
				UiUtils.setupButton(butMain, true, 0, R.drawable.ic_scr_colortrans);
			}
			if (butAux1 != null) {
				UiUtils.setupButton(butAux1, true, 0, R.drawable.ic_scr_traffic_blue);
			}
			if (butAux2 != null) {
				UiUtils.setupButton(butAux2, true, 0, R.drawable.ic_scr_traffic_green);
			}
			if (butAux3 != null) {
				UiUtils.setupButton(butAux3, true, 0, R.drawable.ic_scr_traffic_red);
			}
			if (butAux4 != null) {
				UiUtils.setupButton(butAux4, true, 0, R.drawable.ic_scr_traffic_yellow);
			}

			// Restore stored mode from preferences
			colorTransMode = preferences.getInt("gui_screen_colortrans_val", 0);
		} else {
			butMain.setEnabled(false);
			butMain.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux1.setEnabled(false);
			butAux1.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux2.setEnabled(false);
			butAux2.setVisibility(ImageButton.GONE);	// Remove from layout
			butAux3.setEnabled(false);
			butAux3.setVisibility(ImageButton.GONE);	// Remove from layout
		}
    
        // Navigation bar color (API >= 21)
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(Color.BLACK);
		}
		
		switch (effect) {
			case EFFECT_COLORTRANS:
			case EFFECT_LIGHTHOUSE:
			{
				try {
					progressTask = new ProgressTask();
	            } catch (Exception ex) {
	            	progressTask = null;
	            }
	            if (progressTask != null) {
	            	progressTask.execute(1);
	            }
				break;
			}
			case EFFECT_WHITEBULB:
			case EFFECT_WHITEBULB_FULL:
			case EFFECT_COLORBULB:
				break;
			case EFFECT_EMERGENCYSTROBE:
			{
				try {
					progressTask = new ProgressTask();
	            } catch (Exception ex) {
	            	progressTask = null;
	            }
	            if (progressTask != null) {
	            	progressTask.execute(1);
	            }
				break;
			}
			case EFFECT_DISCOSTROBE:
			{
				// A running pulse thread is reused. onPause clears the field, so a resume after a
				// pause starts a new one.
				if (flashThread != null) {
					break;
				} else if ((flashController == null) && (cameraController == null)) {
					break;
				} else if (!flashAvailable) {
					// Cancel execution of Activity and launch an error message
					UiUtils.showToast(this, "Flash is not accessible!", false, 0.0F, 0.0F);
					finish();
					return;
				}
				
				// Initiate thread
				flashThread = new FlashPulseRunnable(this);
				
				// Make sure that the flash is initially OFF
				if (cameraController != null) {
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						cameraController.turnOff();
					}
				} else  if (flashController != null) {
					flashController.setFlashMode(LegacyTorch.MODE_OFF);
				}
				// Play
				flashThread.setPriority(Thread.MAX_PRIORITY);
				// The disco strobe is driven by its own thread. The flash was switched off just
				// before, so the thread starts from a known dark state.
				flashThread.start();
				flashThread.setPriority(Thread.MAX_PRIORITY);
				
				break;
			}
		}
    }

	/**
	 * Pulse animator for the color transition, lighthouse and emergency effects. The background
	 * thread only ticks every sleepMillis and publishes. Each frame is computed from the time
	 * elapsed since startTime, so a skipped tick drops a frame but never slows the animation down.
	 */
	public class ProgressTask extends AsyncTask<Integer, Integer, Void> {

		public int maxProgress = 10;	// Maximum number of pending progress updates
		public int sleepMillis;
		public int progressCount;
		public long startTime;
		
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressCount = 0;
            startTime = SystemClock.elapsedRealtime();
            lastBrightness = -1;	// Make sure that the first update always paints
            sleepMillis = 20;
        }

		/**
		 * Animation loop, triggers progress updates in equal intervals.
		 */
		@Override
		public Void doInBackground(Integer... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			
			while (!isCancelled()) {
				try {
					// cancel(true) from onPause interrupts this sleep. The interruption only lands
					// here, and the isCancelled check below then ends the loop.
					Thread.sleep(sleepMillis);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Check if task is cancelled
				if (isCancelled()) {
					break;
				} 
				// progressCount counts published updates that onProgressUpdate has not consumed
				// yet. When the UI thread falls 10 updates behind, publishing stops until it
				// catches up, so a slow UI thread cannot pile up a backlog of updates.
				if (progressCount < maxProgress) {
					synchronized (this) {
						progressCount ++;
					}
					publishProgress(0);
				}
			}

			return null;
		}
		
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

	    	switch (effect) {
			case EFFECT_COLORTRANS:
			{
				// Position on the color wheel depends on the elapsed time
				int degrees = (int)((float)(SystemClock.elapsedRealtime() - startTime) / (float)pulsePeriod * 360.0f) % 360;
				
				// Interpolate the sinus for alpha
				double elapsed =  (double)(SystemClock.elapsedRealtime() - startTime);
				double period = pulsePeriod;
				// 6.283 is about 2π. Taking abs of the sine halves its period, so the light peaks
				// twice per pulsePeriod. With pulsePeriod 3000 the peaks fall at 750 ms and 2250
				// ms.
				float result = (float)java.lang.Math.abs(java.lang.Math.sin(elapsed / period * 6.283f));

				// Set the traffic lights
				if (lastTrafficMode != colorTransMode) {
					if (colorTransMode == 1) { // Color wheel
						trafficImage.setVisibility(View.INVISIBLE);
						lightImage.setVisibility(View.INVISIBLE);
					}
					if (colorTransMode == 2) { // Blue
						trafficImage.setVisibility(View.VISIBLE);
						lightImage.setVisibility(View.VISIBLE);
						lightImage.setImageResource(R.drawable.ic_scr_light_blue);
						backgroundLayout.setBackgroundResource(R.drawable.traffic_bg);
					}
					if (colorTransMode == 3) { // Green
						trafficImage.setVisibility(View.VISIBLE);
						lightImage.setVisibility(View.VISIBLE);
						lightImage.setImageResource(R.drawable.ic_scr_light_green);
						backgroundLayout.setBackgroundResource(R.drawable.traffic_bg);
					}
					if (colorTransMode == 4) { // Red
						trafficImage.setVisibility(View.VISIBLE);
						lightImage.setVisibility(View.VISIBLE);
						lightImage.setImageResource(R.drawable.ic_scr_light_red);
						backgroundLayout.setBackgroundResource(R.drawable.traffic_bg);
					}
					if (colorTransMode == 5) { // Yellow
						trafficImage.setVisibility(View.VISIBLE);
						lightImage.setVisibility(View.VISIBLE);
						lightImage.setImageResource(R.drawable.ic_scr_light_yellow);
						backgroundLayout.setBackgroundResource(R.drawable.traffic_bg);
					}
					lastTrafficMode = colorTransMode;
				}

	    		if (colorTransMode == 1) {
	    			degrees = (int)((float)(SystemClock.elapsedRealtime() - startTime) / (float)pulsePeriod * 360.0f) % 360;
	    		} else if ((colorTransMode == 2) || (colorTransMode == 3) || (colorTransMode == 4) || (colorTransMode == 5)) {
	    			lightImage.setAlpha(result);
	    		}

				// In this effect lastBrightness holds the hue in degrees, not a brightness. The
				// background is only repainted when the degree value changes.
				if (lastBrightness != degrees) {
					if (colorTransMode == 1) {
						// Set mapped color to Main Background Layout (Top)
						backgroundLayout.setBackgroundColor(ColorUtils.hsvToColor(degrees, 1.0f, 1.0f));
					}
					lastBrightness = degrees;
				}
				
				break;
			}
			case EFFECT_LIGHTHOUSE:
			{
				double elapsed =  (double)(SystemClock.elapsedRealtime() - startTime);
				double period = pulsePeriod;

				// We produce a 0-255 value here
				float result = (float)java.lang.Math.abs(java.lang.Math.sin(elapsed / period * 6.283f));
				// result is in 0..1, so this maps to 0..255. For example, result 0.5 rounds to
				// 128.
				int brightness = Math.round(result * 255.0f);
				if (lastBrightness != brightness) {
					MathUtils.paintSegment(brightness / 255.0f, 1.0f, 0.0f, 0.0f, backgroundLayout);
					lastBrightness = brightness;
				}
	    		break;
			}
			case EFFECT_EMERGENCYSTROBE:
				{
					float mult1;
					float mult2;
					int oddTurn;	// 0 = first half wave, 1 = second half wave
					
					if (emergencyMode == -1) {
						double elapsed =  (double)(SystemClock.elapsedRealtime() - startTime);
						double period = pulsePeriod;
						// Mode -1 is a free-running variant. The second background is offset by
						// 1.57 (about π/2), so one half is bright while the other is dark. oddTurn
						// stays 0, so the colors never swap.
						mult1 = (float)java.lang.Math.abs(java.lang.Math.sin(elapsed / period * 6.283f / 0.57f));
						elapsed =  (double)(SystemClock.elapsedRealtime() - startTime);
						period = pulsePeriod;
						mult2 = (float)java.lang.Math.abs(java.lang.Math.sin(elapsed / period * 6.283f / 0.57f + 1.57f));
						oddTurn = 0;
					} else if ((emergencyMode == 1) || (emergencyMode == 2) || (emergencyMode == 3) || (emergencyMode == 4) || (emergencyMode == 5)) {
						// Modes 3 and 4 run at about half the speed of the others (factor 1.1
						// instead of 0.57). One full sine turn lasts pulsePeriod * pulseFactor ms.
						// For example, 1600 * 0.57 gives about 912 ms.
						double pulseFactor = ((emergencyMode == 3) || (emergencyMode == 4)) ? 1.1f : 0.57f;
						double elapsed =  (double)(SystemClock.elapsedRealtime() - startTime);
						double period = pulsePeriod;
						double angle = elapsed / period / pulseFactor * 6.283f;
						// oddTurn counts completed sine turns modulo 2, so it flips between 0 and 1
						// once per turn. With pulsePeriod 1600 and factor 0.57, t = 1000 ms gives
						// an angle of about 6.89, so oddTurn is 1.
						oddTurn = (int)(angle / 6.283f) % 2;
						mult1 = (float)java.lang.Math.abs(java.lang.Math.sin(angle));
						mult2 = (float)MathUtils.phaseShifted(angle, 1.57f);
					} else {
						mult1 = 1.0f;
						mult2 = 1.0f;
						oddTurn = 0;
					}

					// mult1 and mult2 are in 0..1, so level1 and level2 are in 0..255. They are compared
					// against lastBrightness and lastBrightness2 so unchanged frames skip the
					// repaint.
					int level1 = Math.round(mult1 * 255.0f);
					int level2 = Math.round(mult2 * 255.0f);
					
					if (emergencyMode == 1) {
						if (lastBrightness != level1) {
							// (1 - oddTurn) * a + oddTurn * b selects a on even turns and b on odd
							// turns. Hue 0 and hue 240 therefore swap between the two backgrounds
							// on every turn.
							MathUtils.paintSegment(level1 / 255.0f, 1.0f, (1 - oddTurn) * 0 + oddTurn * 240, 1.0f, backgroundLayout);
							lastBrightness = level1;
						}
						// Optional (in case portrait or landscape)
						if (lastBrightness2 != level2) {
							MathUtils.paintSegment(level2 / 255.0f, 1.0f, (1 - oddTurn) * 240 + oddTurn * 0, 1.0f, backgroundLayout2);
							lastBrightness2 = level2;
						}
					} else if (emergencyMode == 2) {
						if (lastBrightness != level1) {
							int evenTurn = 1 - oddTurn;
							MathUtils.paintSegment(level1 / 255.0f, 1.0f, evenTurn * 217 + oddTurn * 191, evenTurn * 0.92f + oddTurn * 0.59f, backgroundLayout);
							lastBrightness = level1;
						}
						// Optional (in case portrait or landscape)
						if (lastBrightness2 != level2) {
							int evenTurn = 1 - oddTurn;
							MathUtils.paintSegment(level2 / 255.0f, 1.0f, evenTurn * 191 + oddTurn * 217, evenTurn * 0.59f + oddTurn * 0.92f, backgroundLayout2);
							lastBrightness2 = level2;
						}
					} else if (emergencyMode == 3) {
						if (lastBrightness != level1) {
							// The green channel falls as level1 rises. level1 0 gives (0xd3, 0xff,
							// 0x2d), and level1 255 gives (0xd3, 0x00, 0x2d).
							backgroundLayout.setBackgroundColor(Color.rgb(0xd3, 0xff - level1, 0x2d));
							lastBrightness = level1;
						}
						// Optional (in case portrait or landscape)
						if (lastBrightness2 != level2) {
							backgroundLayout2.setBackgroundColor(Color.rgb(0xff, 0xff - level2, 0x00));
							lastBrightness2 = level2;
						}
					} else if (emergencyMode == 4) {
						if (lastBrightness != level1) {
							backgroundLayout.setBackgroundColor(ColorUtils.hsvToColor(0.0f, level1 / 255.0f, 1.0f));
							lastBrightness = level1;
						}
						// Optional (in case portrait or landscape)
						if (lastBrightness2 != level2) {
							backgroundLayout2.setBackgroundColor(ColorUtils.hsvToColor(0.0f, level2 / 255.0f, 1.0f));
							lastBrightness2 = level2;
						}
					} else if (emergencyMode == 5) {
						if (lastBrightness != level1) {
							int evenTurn = 1 - oddTurn;
							MathUtils.paintSegment(level1 / 255.0f, 1.0f, evenTurn * 50 + oddTurn * 38, evenTurn * 0.97f + oddTurn * 0.92f, backgroundLayout);
							lastBrightness = level1;
						}
						// Optional (in case portrait or landscape)
						if (lastBrightness2 != level2) {
							int evenTurn = 1 - oddTurn;
							MathUtils.paintSegment(level2 / 255.0f, 1.0f, evenTurn * 38 + oddTurn * 50, evenTurn * 0.92f + oddTurn * 0.97f, backgroundLayout2);
							lastBrightness2 = level2;
						}
					}
					break;
				}
	        default:
	        	break;
	    	}
	    	
	    	// Consumes one pending update, the counterpart of the increment in doInBackground. It
	    	// is floored at 0 so the count cannot go negative.
	    	synchronized (this) {
	    		if (--progressCount < 0) {
	    			progressCount = 0;
	    		}
	    	}
		}
	}

    /**
     * Main button ON/OFF state: switch the flash according to the stored preference
     */
    public final void applyFlashState() {
        // Without a flash, the stored state is forced to 0 so the next resume does not try to turn
        // it on.
        if (!flashAvailable) {
        	// Force preference state to 0
        	SharedPreferences.Editor editor = preferences.editor;
        	if (editor != null) {
        		editor.putInt("gui_screen_flash_val", 0);
        		preferences.editor.commit();
        	}
            return;
        }
        
		// Get user preference and interact with camera
		int preferenceVal = preferences.getInt("gui_screen_flash_val", 0);
		if ((flashController == null) && (cameraController == null)) {
			return;
		}
    	if (preferenceVal == 0) {
			if (flashController != null) {
				flashController.setFlashMode(LegacyTorch.MODE_OFF);
	        } else if (cameraController != null) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					cameraController.turnOff();
				}
			}
    		updateMainButton(0);
    	} else {
			boolean success = false;
			// Start/Init the camera to activate the flash
			if (flashController != null) {
				success = flashController.setFlashMode(LegacyTorch.MODE_TORCH);
	        } else if (cameraController != null) {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					success = cameraController.turnOn();
				}
			}
    		
    		// The button icon follows the actual result, not the preference. If switching on
    		// fails, the preference stays 1 but the button shows the off state.
    		if (success) {
        		updateMainButton(1);
        	} else {
        		updateMainButton(0);
        	}
    	}
    }
    
    public final void updateMainButton(int mode) {
		ImageButton butMain = (ImageButton)findViewById(R.id.butMain);
		if (butMain == null) {
			return;
		}
		butMain.setEnabled(true);
		butMain.setVisibility(ImageButton.VISIBLE);
    	if (mode == 1) {	// Flash is on
			butMain.setImageResource(R.drawable.ic_but_torch_off);
    	} else {
			butMain.setImageResource(R.drawable.ic_but_torch);
    	}
    }
	
	public final void applyEffectProgress(int progress) {
		switch (effect) {
			case EFFECT_LIGHTHOUSE:
				// For the pulsing effects the bar sets pulsePeriod in ms. The arguments give the
				// period at bar 0 and at bar 100.
				pulsePeriod = (int)interpolateLevel(progress, 5000.0F, 500.0F);
				break;
			case EFFECT_COLORTRANS:
				pulsePeriod = (int)interpolateLevel(progress, 3000.0F, 500.0F);
				break;
			case EFFECT_EMERGENCYSTROBE:
				pulsePeriod = (int)interpolateLevel(progress, 1600.0F, 300.0F);
				break;
			case EFFECT_DISCOSTROBE:
				pulsePeriod = (int)interpolateLevel(progress, 200.0F, 35.0F);
				break;
			case EFFECT_COLORBULB:
				// Number of degrees on the color wheel. From 0 to 360.
			    float degrees = progress / 100.0f * 360.0f;
	    		int color = ColorUtils.hsvToColor(degrees, 1.0f, 1.0f);
				backgroundLayout.setBackgroundColor(color);
				break;
			case EFFECT_WHITEBULB:
			case EFFECT_WHITEBULB_FULL:
			{
				// Set to white with appropriate brightness
				float progress1 = progress;
				// Mode 0 uses plain white. The other modes replace it with a tinted color at
				// brightness progress / 100. For example, Candle at progress 80 becomes
				// hsvColor(42, 0.66, 0.8).
				int bulbColor = ColorUtils.whiteColor(progress1);
				// Tint the color for the other color temp modes
				if (colorTempMode == 1) { // Sun
					float brightness = progress1 / 100.0f;
					int sat = 46;
					int hue = 52;
					bulbColor = ColorUtils.hsvToColor(hue, ((float)sat) / 100.0f, brightness);
				} else if (colorTempMode == 2) { // Candle
					float brightness = progress1 / 100.0f;
					int sat = 66;
					int hue = 42;
					bulbColor = ColorUtils.hsvToColor(hue, ((float)sat) / 100.0f, brightness);
				} else if (colorTempMode == 3) { // Low cold
					float brightness = progress1 / 100.0f;
					int sat = 20;
					int hue = 200;
					bulbColor = ColorUtils.hsvToColor(hue, ((float)sat) / 100.0f, brightness);
				} else if (colorTempMode == 4) { // High cold
					float brightness = progress1 / 100.0f;
					int sat = 33;
					int hue = 200;
					bulbColor = ColorUtils.hsvToColor(hue, ((float)sat) / 100.0f, brightness);
				}
				backgroundLayout.setBackgroundColor(bulbColor);
				break;
			}
	        default:
	        	break;
	    	}
	}
	
	/**
	 * Maps a 0..100 bar value between two levels. Below 0 it returns beginAnim and above 100 it
	 * returns endAnim, so the first argument is the level at the low end of the bar.
	 */
	public final float interpolateLevel(int progress, float beginAnim, float endAnim) {
    	// Clamp progress outside 0..100 to the border values
		if (progress > 100) {
			return endAnim;
		} else if (progress < 0) {
			return beginAnim;
		}
		
    	// Mix from value to other value
    	float position = 0;
    	return MathUtils.blend(endAnim, beginAnim, (progress - position) / (100 - position), beginAnim);
	}

	public final int getEffectProgress() {
		// Get a custom progress bar value per effect
		switch (effect) {
		case EFFECT_EMERGENCYSTROBE:
			return preferences.getInt("gui_emergency_seekbar_val", 0);
		case EFFECT_DISCOSTROBE:
			return preferences.getInt("gui_disco_seekbar_val", 0);
		case EFFECT_LIGHTHOUSE:
			return preferences.getInt("gui_lighthouse_seekbar_val", 0);
		case EFFECT_COLORTRANS:
			return preferences.getInt("gui_colortrans_seekbar_val", 0);
		case EFFECT_COLORBULB:
			return preferences.getInt("gui_colorbulb_seekbar_val", 0);
		case EFFECT_WHITEBULB_FULL:
			// The full-brightness variant always starts at 100. saveEffectProgress never stores
			// its value.
			return 100;
		case EFFECT_WHITEBULB:
			return preferences.getInt("gui_whitebulb_seekbar_val", 0);
		}
		return 0;
	}

	public final void updateColorTempLabel() {
		TextView tvLabel = (TextView)findViewById(R.id.tvSeekBar);
		// A colorTempMode outside 0..4 leaves the label text unchanged.
		switch (colorTempMode) {
			case 0: tvLabel.setText("4100\u00b0K");
			        break;
			case 1: tvLabel.setText("3000\u00b0K");
			        break;
			case 2: tvLabel.setText("2500\u00b0K");
			        break;
			case 3: tvLabel.setText("5000\u00b0K");
			        break;
			case 4: tvLabel.setText("6000\u00b0K");
			        break;
		}
	}

	public final void saveEffectProgress(int progress) {
		// Save a custom progress bar value per effect
		switch (effect) {
		case EFFECT_EMERGENCYSTROBE:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_emergency_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_DISCOSTROBE:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_disco_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_LIGHTHOUSE:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_lighthouse_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_COLORTRANS:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_colortrans_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_COLORBULB:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_colorbulb_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_WHITEBULB:
			if (preferences.editor != null) {
		    	preferences.editor.putInt("gui_whitebulb_seekbar_val", progress);
		    	preferences.editor.commit();
	    	}
			break;
		case EFFECT_WHITEBULB_FULL:
		// We don't save
		}
	}

    // Function returns true if the event was handled, false if the system should handle it

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        // Menu and search are swallowed on key-up so the system does not act on them.
	        case KeyEvent.KEYCODE_MENU:
			{
				return true;
			}
	        case KeyEvent.KEYCODE_SEARCH:
	    	{
	    		return true;
	    	}
	 		default:
	 			return super.onKeyUp(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        // These keys are consumed, and tracking is started so their long press is also
	        // consumed.
	        case KeyEvent.KEYCODE_SEARCH:
	        {
	        	// Track for long press
	        	event.startTracking();
	        	return true;
	        }
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        {
		    	// Each press moves the bar by 10. Tracking starts only when the bar actually
		    	// moved, so a long press is reported only when the bar is adjustable.
		    	if (adjustProgress(-10)) {
		    		// Start tracking key up event for long press
		    		event.startTracking();
		    	}
		    	return true;	// Stop key event from changing the audio volume
	        }
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        {
                if (adjustProgress(+10)) {
                	// Start tracking key up event for long press
                	event.startTracking();
                }
	        	return true;	// Stop key event from changing the audio volume
	        }
	 		default:
	 			return super.onKeyDown(keyCode, event);
        }
    }
     
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        case KeyEvent.KEYCODE_SEARCH:
	        {
	        	return true;
	        }
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        {
	        	// adjustProgress clamps to 0..100, so a step of ±100 always lands on an end of the
	        	// range.
	        	adjustProgress(-100);	// Jump to minimum
	        	return true;
	        }
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        {
	        	adjustProgress(100);	// Jump to maximum
	        	return true;
	        }
	 		default:
				return super.onKeyLongPress(keyCode, event);
        }
    }
    
    /**
     * Returns false when there is no seek bar or it is hidden, and the value is then left
     * untouched. Otherwise the result is clamped to 0..100, and true is returned even when the
     * clamp leaves the value unchanged.
     */
    public final boolean adjustProgress(int offset) {
    	if (null == seekBar) {
    		return false;
    	} else if (seekBar.getVisibility() == View.INVISIBLE) {
    		return false;
    	}

		int progress1 = seekBar.getProgress();
		progress1 = progress1 + offset;
		if (progress1 < 0) {
			progress1 = 0;
		}
		if (progress1 > 100) {
			progress1 = 100;
		}
		seekBar.setProgress(progress1);	// Will trigger seek, seek will set progress in effect mode

		return true;
    }

    
    // Our gesture detection
	@Override
	public boolean onDown(MotionEvent e) {
		return false; // Return value not used
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false; // Return value not used
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false; // Return value not used
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false; // Return value not used
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false; // Return value not used
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Swiping changes the seek bar progress: right/up increases, left/down decreases.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
       // GestureDetector reports distance as previous minus current position. Moving the finger
       // right or up therefore makes delta positive.
       float delta = -distanceX + distanceY;

       // Number of steps depends on the distance in density independent pixels
       DisplayMetrics metrics = UiUtils.getDisplayMetrics(this);
       // Each started 4 dp of travel counts as one step. With density 2, a delta of 20 px is 10
       // dp, which gives 2.5 and rounds up to 3 steps. Without display metrics, raw pixels are
       // used.
       float steps = (float)Math.ceil(Math.abs(delta / (metrics == null ? 1.0F : metrics.density) / 4.0F));

       int direction;
       if (delta < 0.0F) {
    	   direction = -1;
       } else {
    	   direction = +1;
       }
       
       int numCycles = (int)steps;
       if (numCycles < 1) {
       	numCycles = 1;
       }
       
       // Even the smallest movement counts as one step. A single callback worth more than 20 steps
       // (over 80 dp) moves the bar by 0.
       if (numCycles > 20) {
    	   // Ignore implausibly large jumps
    	   numCycles = 0;
       }
       
	   adjustProgress(direction * numCycles);
       
		// The scroll is not consumed even though the bar may have moved.
		return false; // Return value indicates whether we "used up" the event and must stop its propagation
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false; // Return value indicates whether we "used up" the event and must stop its propagation
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

}
