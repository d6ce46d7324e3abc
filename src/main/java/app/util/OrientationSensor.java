/*
 * Turns accelerometer and magnetometer events into smoothed vectors, azimuth, pitch and roll in
 * degrees within [0, 360), and a screen rotation in quarter turns. Call start() to register
 * listeners according to SensorConfig and unregister() to stop; the constructor only resets state
 * and looks up the SensorManager. Each event is handled inside a block synchronized on this
 * object, which updates the exponential filters and, with the magnetometer enabled, recomputes the
 * angles. After that it calls the config's TickListener with a running event count.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

@SuppressWarnings({"unused", "FieldCanBeLocal", "SynchronizeOnNonFinalField"})
public class OrientationSensor implements SensorEventListener
{
	// The sensors
	public Sensor magnetometer, accelerometer;

	// config
    public SensorConfig config;

    // Only resetValues uses this object: it zeroes its value while synchronized on it.
    public LutCache lock;

    // Accelerometer vector filtered with accelSmoothing, used only by getRotation.
    public float[] smoothedAccel = new float[3];
    public float[] accelBuffer = new float[3];

	//// Results

	public float roll = 0.0f, pitch = 0.0f, azimuth = 0.0f;
	public long eventCount = 0;

	////

	public int getRotation()
	{
		// The device tilt angle atan2(x, y) is rounded to the nearest quarter turn. For example,
		// x=9.8, y=0 gives 90 degrees, which maps to 1. An angle of 350 degrees gives 3.89, which
		// rounds to 4, and 4 % 4 = 0. The result is 0 when accelerometer use is off or no
		// accelerometer is registered.
		float new_angle = 0;
		if(config.accelEnabled && accelerometer != null)
		{
			new_angle = (float) (Math.atan2(smoothedAccel[0], smoothedAccel[1]) * 57.2957992553710937500); // 180 / PI
			if(new_angle < 0)
			{
				new_angle = 360 + new_angle;
			}
		}
		return Math.round(new_angle/90) % 4;
	}

	// Aux buffers

	public float[] accelValues = new float[3];
	public float[] orientationBuffer = new float[3];
	public float[] smoothedMag = new float[3];
	public float[] magBuffer = new float[3];

	// Holds the last accuracy the magnetometer reported. It is changed only when magnetometer use
	// is enabled.
	public int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

	////

	public SensorManager sensorManager;
	// The unregister call here does nothing because no sensors are set yet. Sensors are looked up
	// and registered only in start().
	public OrientationSensor(Context context, SensorConfig config)
	{
		this.lock = new LutCache();
        this.config = config;

        this.unregister();
        this.resetValues();

		sensorManager = (SensorManager) context.getSystemService(android.content.Context.SENSOR_SERVICE);
	}

	// True only when magnetometer use is enabled and both sensors registered successfully in
	// start().
	public boolean hasSensors()
	{
		return (config.magEnabled && accelerometer != null && magnetometer != null);
	}

	public final void resetValues()
	{
        smoothedAccel[0] = smoothedAccel[1] = smoothedAccel[2] = 0.0f;
        accelBuffer[0] = accelBuffer[1] = accelBuffer[2] = 0.0f;

		roll = pitch = azimuth = 0.0f;
		eventCount = 0;

		accelValues[0] = accelValues[1] = accelValues[2] = 0.0f;
		smoothedMag[0] = smoothedMag[1] = smoothedMag[2] = 0.0f;
		orientationBuffer[0] = orientationBuffer[1] = orientationBuffer[2] = 0.0f;
		magBuffer[0] = magBuffer[1] = magBuffer[2] = 0.0f;

		synchronized(lock)
		{
			lock.value = 0;
		}
	}

	// Always clears any old registration and values first, so calling start twice does not
	// double-register. The config's sensorDelay is overwritten with the UI rate.
	public void start()
	{
		unregister();

		resetValues();

		config.sensorDelay = SensorManager.SENSOR_DELAY_UI;

		if(sensorManager != null)
		{
			// The accelerometer is also needed when only the magnetometer is enabled, because the
			// rotation matrix needs a gravity vector. A failed registration leaves the field null.
			if(config.accelEnabled || config.magEnabled)
			{
				accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if(accelerometer != null)
				{
					if(!sensorManager.registerListener(this, accelerometer, config.sensorDelay))
					{
						accelerometer = null;
					}
				}
			}
			if(config.magEnabled)
			{
				magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if(magnetometer != null)
				{
					if(!sensorManager.registerListener(this, magnetometer, config.sensorDelay))
					{
						magnetometer = null;
					}
				}
			}
		}
	}

	// unregisterListener(this) removes this listener from every sensor at once. The fields are
	// then nulled so that hasSensors and getRotation see no sensors.
	public final void unregister()
	{
		if(magnetometer != null || accelerometer != null)
		{
			if(sensorManager != null)
				sensorManager.unregisterListener(this);
		}
		magnetometer = accelerometer = null;
	}

	// Only magnetometer accuracy changes are kept; accelerometer accuracy reports are ignored.
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		synchronized(this)
		{
			if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				if(config.magEnabled)
				{
					this.accuracy = accuracy;
				}
			}
		}
	}

    // This runs for both sensor types. The orientation is recomputed on each event, including
    // accelerometer-only ones, whenever magnetometer use is enabled.
    @Override
	public void onSensorChanged(SensorEvent event)
	{
		synchronized(this)
		{
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				if(config.accelEnabled)
			    {
                    // This is an exponential filter: new = old * a + (1 - a) * reading. With a =
                    // 0.8, old = 0 and reading = 10, the result is 2. With a = 0 the reading
                    // passes through unchanged.
                    smoothedAccel[0] = smoothedAccel[0] * config.accelSmoothing + (1.0f - config.accelSmoothing) * event.values[0];
                    smoothedAccel[1] = smoothedAccel[1] * config.accelSmoothing + (1.0f - config.accelSmoothing) * event.values[1];
                    smoothedAccel[2] = smoothedAccel[2] * config.accelSmoothing + (1.0f - config.accelSmoothing) * event.values[2];
                }
				if(config.magEnabled)
				{
					// The same accelerometer reading also goes into a second filter using
					// magSmoothing, so the gravity vector used for the angles matches the
					// magnetometer's smoothing.
					accelValues[0] = accelValues[0] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[0];
					accelValues[1] = accelValues[1] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[1];
					accelValues[2] = accelValues[2] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[2];
				}
			}

			if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && config.magEnabled)
			{
				smoothedMag[0] = smoothedMag[0] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[0];
				smoothedMag[1] = smoothedMag[1] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[1];
				smoothedMag[2] = smoothedMag[2] * config.magSmoothing + (1.0f - config.magSmoothing) * event.values[2];
			}

			if(config.magEnabled)
			{
				float[] rotate = new float[9];
				float[] inclination = new float[9];

				// getRotationMatrix returns false when the vectors cannot define an orientation,
				// for example while both filters are still all zero. In that case the angles keep
				// their previous values.
				if(SensorManager.getRotationMatrix(rotate, inclination, accelValues, smoothedMag))
				{
					float[] orientation = new float[3];
					SensorManager.getOrientation(rotate, orientation);
					azimuth = (float) Math.toDegrees(orientation[0]);
					// Angles come out of toDegrees in about [-180, 180], and adding 360 then
					// taking the remainder moves them into [0, 360). For example, -30 becomes 330.
					azimuth = (azimuth + 360) % 360;
					pitch = (float) Math.toDegrees(orientation[1]);
					pitch = (pitch + 360) % 360;
					roll = (float) Math.toDegrees(orientation[2]);
					roll = (roll + 360) % 360;
				}
			}

			if(config.listener != null)
			{
				// The listener gets the count before it is incremented, so the first tick is 0.
				// The count only advances while a listener is set.
				config.listener.onTick(eventCount ++);
			}
		}
	}

	////

	public static abstract class TickListener
	{
		/**
		 * Called on the sensor event thread while the sensor object's monitor is held.
		 */
		public abstract void onTick(long tick);
	}

	////

	public static class SensorConfig
	{
		/**
		 * start() overwrites this with SENSOR_DELAY_UI, so a value set here beforehand has no
		 * effect on registration.
		 */
		public int sensorDelay = SensorManager.SENSOR_DELAY_UI;

		public boolean accelEnabled = false;
        /**
         * Weight given to the previous filtered value: 0 means no smoothing, and values closer to
         * 1 react more slowly.
         */
        public float accelSmoothing = 0.0f;

		public boolean magEnabled = false;
        public float magSmoothing = 0.0f;

		public TickListener listener = null;

		public SensorConfig() { }
	}
}
