/*
 * Turns accelerometer readings into JavaScript calls run through ScriptRunner, in one of two modes
 * that share a single SensorManager and listener. Raw mode, started by
 * registerForAccelerometerEvents, forwards every reading in units of g with a millisecond
 * timestamp. Shake mode, started by registerForAccelerometerShakeEvent, feeds each reading to
 * checkForShake, fires one 'shake' callback and then unregisters. Each register method first
 * unregisters the other mode, and the fRawEvents and fShakeEvents flags tell onSensorChanged which
 * mode is active. The SensorManager is taken from the first Context passed to a register method,
 * and each public method returns an empty string on success or an error message.
 */
package com.syvino.android.sororitylife;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.FloatMath;
import android.util.Log;

public final class accelerometer implements SensorEventListener {

	private static final String LOG_TAG = "jsshell-accelerometer";

	/**
	 * The register methods keep at most one of these two flags true, because each clears the other
	 * mode's flag before setting its own.
	 */
	private boolean fRawEvents = false;
	private boolean fShakeEvents = false;
	private SensorManager sensorObj = null;

	// shake algorithm vars
	private float mShake_HowHardThreshold = SHAKE_HOWHARD_DEFAULT;
	/**
	 * Seconds allowed between two hard direction changes for the later one to count; checkForShake
	 * compares it against a millisecond gap after multiplying by 1000.
	 */
	private float mShake_HowFastThreshold = SHAKE_HOWFAST_DEFAULT;
	/**
	 * A shake is reported once the counter goes above this value, so the default of 5 needs six
	 * counted changes.
	 */
	private float mShake_HowManyThreshold = SHAKE_HOWMANY_DEFAULT;
	/**
	 * Last seen sign of each axis, with true meaning positive; each shake registration resets all
	 * three to true.
	 */
	private boolean mShake_LastPolarityX;
	private boolean mShake_LastPolarityY;
	private boolean mShake_LastPolarityZ;
	private int mShake_HowMany;
	/**
	 * Time in milliseconds of the last hard direction change. Registration resets it to 0, so the
	 * gap to the first hard change is huge, and that change only starts the timing.
	 */
	private long mShake_LastShake;

	// Shake sensitivity stuff
	private static final float SHAKE_HOWFAST_DEFAULT = 0.6f;
	private static final float SHAKE_HOWFAST_MEDIUM = 0.6f;
	/**
	 * The fast setting shrinks the window to 0.3 s, so the hard changes must come quicker.
	 */
	private static final float SHAKE_HOWFAST_FAST = 0.3f;
	private static final float SHAKE_HOWFAST_SLOW = 1.2f;

	private static final float SHAKE_HOWHARD_DEFAULT = 0.5f;
	private static final float SHAKE_HOWHARD_MEDIUM = 0.5f;
	/**
	 * The hard setting needs a deviation of more than 1.0 g from the resting magnitude of 1 g.
	 */
	private static final float SHAKE_HOWHARD_HARD = 1.0f;
	private static final float SHAKE_HOWHARD_EASY = 0.25f;

	private static final int SHAKE_HOWMANY_DEFAULT = 5;

	ScriptRunner mScriptRunner;

	accelerometer(ScriptRunner scriptRunner) {
		mScriptRunner = scriptRunner;
	}

	/**
	 * Any exception from unregistering, including a null sensorObj when no register method has run
	 * yet, is turned into the returned error text.
	 */
	public String cancelAccelerometerEvent() {
		StringBuilder errorString = new StringBuilder("");

		try {
			sensorObj.unregisterListener(this);

		} catch (Exception e) {
			errorString.append("Failed to cancel listener");
		}
		return errorString.toString();
	}

	/**
	 * howHard and howFast are matched ignoring case; null or unknown strings keep the medium
	 * defaults, and a howMany of 0 or less keeps the default of 5.
	 */
	public String registerForAccelerometerShakeEvent(Context ctx,
			String howHard, String howFast, int howMany) {
		Log.v(LOG_TAG, "registerForAccelerometerShakeEvent()");
		StringBuilder errorString = new StringBuilder("");

		boolean accelerometerAvailable = false;

		if (sensorObj == null) {
			sensorObj = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
		}

		// Raw readings are stopped first so that a shake session never receives raw callbacks.
		if (fRawEvents == true) {
			// Unregister raw listener
			sensorObj.unregisterListener(this);
			fRawEvents = false;
		}

		try {

			// Access the Sensors
			Sensor accelSensor = sensorObj
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			accelerometerAvailable = sensorObj.registerListener(this,
					accelSensor, SensorManager.SENSOR_DELAY_UI);
			if (accelerometerAvailable == true) {
				fShakeEvents = true;
			}

			// shake event info
			mShake_HowMany = 0;
			mShake_HowFastThreshold = SHAKE_HOWFAST_DEFAULT;
			mShake_HowHardThreshold = SHAKE_HOWHARD_DEFAULT;
			mShake_HowManyThreshold = SHAKE_HOWMANY_DEFAULT;
			mShake_LastPolarityX = true;
			mShake_LastPolarityY = true;
			mShake_LastPolarityZ = true;
			mShake_LastShake = 0;

			// How fast is the shake: maximum time between counted shakes
			if (howFast != null) {
				if (howFast.equalsIgnoreCase("slow")) {
					mShake_HowFastThreshold = SHAKE_HOWFAST_SLOW;
				} else if (howFast.equalsIgnoreCase("fast")) {
					mShake_HowFastThreshold = SHAKE_HOWFAST_FAST;
				} else if (howFast.equalsIgnoreCase("medium")) {
					mShake_HowFastThreshold = SHAKE_HOWFAST_MEDIUM;
				}
			}

			// How hard the shake must be
			if (howHard != null) {
				if (howHard.equalsIgnoreCase("easy")) {
					mShake_HowHardThreshold = SHAKE_HOWHARD_EASY;
				} else if (howHard.equalsIgnoreCase("medium")) {
					mShake_HowHardThreshold = SHAKE_HOWHARD_MEDIUM;
				} else if (howHard.equalsIgnoreCase("hard")) {
					mShake_HowHardThreshold = SHAKE_HOWHARD_HARD;
				}
			}

			// How many shakes in a row
			if (howMany > 0) {
				mShake_HowManyThreshold = howMany;
			}

		} catch (Exception e) {
		}

		if (accelerometerAvailable == false) {
			errorString.append("Accelerometer not available");
		}

		return errorString.toString();
	}

	/**
	 * A null, empty or "cancel" accRate unregisters both modes and returns an empty string; any
	 * other value starts raw events at the rate picked by accRateStringToInt.
	 */
	public String registerForAccelerometerEvents(Context ctx, String accRate) {
		Log.v(LOG_TAG, "registerForAccelerometerEvents()");
		StringBuilder errorString = new StringBuilder("");

		boolean accelerometerAvailable = false;

		if (sensorObj == null) {
			// The Sensor Manager accessor
			sensorObj = (SensorManager) ctx
					.getSystemService(Context.SENSOR_SERVICE);
		}

		if (accRate == null || accRate.length() == 0
				|| accRate.equalsIgnoreCase("cancel")) {
			// client is cancel'ing the registration, we handle it here for ease
			try {
				sensorObj.unregisterListener(this);

				fRawEvents = false;
				fShakeEvents = false;

			} catch (Exception e) {
			}
		} else {

			// The shake listener is removed before raw registration, so the two modes never run at
			// once.
			if (fShakeEvents == true) {
				// Unregister shake listener
				sensorObj.unregisterListener(this);
				fShakeEvents = false;
			}

			try {

				// Access the Sensors
				Sensor accelSensor = sensorObj
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				accelerometerAvailable = sensorObj.registerListener(this,
						accelSensor, accRateStringToInt(accRate));
				if (accelerometerAvailable == true) {
					fRawEvents = true;
				}

			} catch (Exception e) {
			}

			if (accelerometerAvailable == false) {
				errorString.append("Accelerometer not available");
			}
		}
		return errorString.toString();
	}

	/**
	 * The results are the SensorManager delay constants. Unknown strings give SENSOR_DELAY_UI.
	 */
	private int accRateStringToInt(String accRate) {
		int retVal = SensorManager.SENSOR_DELAY_UI;
		if (accRate.equalsIgnoreCase("game")) {
			retVal = SensorManager.SENSOR_DELAY_GAME;
		} else if (accRate.equalsIgnoreCase("fastest")) {
			retVal = SensorManager.SENSOR_DELAY_FASTEST;
		} else if (accRate.equalsIgnoreCase("normal")) {
			retVal = SensorManager.SENSOR_DELAY_NORMAL;
		}
		return retVal;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Raw readings are divided by standard gravity, so a device lying flat reports about 0,0,1.
	 * The nanosecond timestamp is divided by 1000000 to give milliseconds, and the four numbers go
	 * as one comma-separated string.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event != null && event.sensor != null
				&& event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			if (fRawEvents == true) {
				String accelJS = "javascript:SHELL.systemAccelerometerNotification('"
						+ event.values[0]
						/ SensorManager.GRAVITY_EARTH
						+ ","
						+ event.values[1]
						/ SensorManager.GRAVITY_EARTH
						+ ","
						+ event.values[2]
						/ SensorManager.GRAVITY_EARTH
						+ ","
						+ event.timestamp / 1000000 + "')";
				mScriptRunner.execJS(accelJS);
			} else if (fShakeEvents == true) {
				if (checkForShake(event) == true) {
					String accelHLJS = "javascript:accelerometerHLEvent_callback('shake')";
					mScriptRunner.execJS(accelHLJS);

					// we know we need to cancel this listener, we just performed our callback
					if (sensorObj != null) {
						// After the callback fires, this unregisters the listener, but
						// fShakeEvents stays true.
						sensorObj.unregisterListener(this);						
					}
				}
			}
		}
	}

	/**
	 * A reading counts only when the sign of any axis differs from the last one stored, with zero
	 * treated as negative. The magnitude of the reading in g, minus 1, must then exceed the
	 * hardness threshold. For example, (0.1, 0.2, 1.6) g gives sqrt(2.61) - 1 ≈ 0.62, which beats
	 * the 0.5 default. Such a change adds to the count only when it comes within the time window
	 * of the previous hard change. A longer gap just restarts the timing and leaves the count as
	 * it is.
	 */
	private boolean checkForShake(SensorEvent event) {

		boolean polarityX;
		boolean polarityY;
		boolean polarityZ;
		float shakeX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float shakeY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float shakeZ = event.values[2] / SensorManager.GRAVITY_EARTH;

		if (shakeX > 0) {
			polarityX = true;
		} else {
			polarityX = false;
		}

		if (shakeY > 0) {
			polarityY = true;
		} else {
			polarityY = false;
		}

		if (shakeZ > 0) {
			polarityZ = true;
		} else {
			polarityZ = false;
		}

		// New signs are stored whenever any axis flips, even when the movement then proves too
		// weak to count.
		if (polarityX != mShake_LastPolarityX
				|| polarityY != mShake_LastPolarityY
				|| polarityZ != mShake_LastPolarityZ) {
			// if a drastic enough change in direction
			mShake_LastPolarityX = polarityX;
			mShake_LastPolarityY = polarityY;
			mShake_LastPolarityZ = polarityZ;
			// calculate how hard
			float hardnessOfMovement = Math.abs(FloatMath.sqrt(shakeX
					* shakeX + shakeY * shakeY + shakeZ * shakeZ) - 1);
			Log.v(LOG_TAG, "Hardness: " + hardnessOfMovement);
			if (hardnessOfMovement > mShake_HowHardThreshold) {
				// how fast
				long nowMillis = System.currentTimeMillis();
				if (nowMillis - mShake_LastShake < mShake_HowFastThreshold * 1000) {
					// how many
					mShake_HowMany++;
					if (mShake_HowMany > mShake_HowManyThreshold) {
						// mShake_LastShake is not updated here; the listener is removed after this
						return true;
					}
				}
				// The time is updated on every hard change, counted or not, so each one opens the
				// window for the next.
				mShake_LastShake = nowMillis;
			}
		}

		return false;
	}

}
