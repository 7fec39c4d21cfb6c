/*
 * Robolectric tests of the accelerometer feature, driven through the page's Bridge. setUp launches
 * JSShell and adds a shadow accelerometer, and send() pushes one event to whatever listeners the
 * feature has registered. Each assertion reads the last URL loaded into the shell's WebView, which
 * stays the start page until the feature sends script.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {

	JSShell shell;
	JSShell.Bridge page;
	ShadowSensorManager sensors;
	Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void setUp() {
		shell = Launch.shell();
		page = Launch.bridge(shell);
		sensors = shadowOf((SensorManager) shell.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accel);
	}

	void send(float x, float y, float z, long nanos) {
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { x, y, z })
				.setTimestamp(nanos).build();
		sensors.sendSensorEventToListeners(e);
	}

	@Test
	public void rawReadingsReachThePageInGUntilCancelled() {
		for (String rate : new String[] { "game", "fastest", "normal", "ui" }) {
			assertEquals("", page.registerForAccelerometerEvents(rate));
			// A reading of GRAVITY_EARTH on x and minus half of it on z must show as 1.0 and -0.5,
			// and the 1234567890 ns timestamp as 1234. So the page gets readings in g and times in
			// whole milliseconds, and each rate name gives the same result.
			send(SensorManager.GRAVITY_EARTH, 0, -SensorManager.GRAVITY_EARTH / 2, 1234567890L);
			assertEquals("javascript:SHELL.systemAccelerometerNotification('1.0,0.0,-0.5,1234')", Launch.lastUrl(shell));
		}
		assertEquals("", page.registerForAccelerometerEvents("cancel"));
		// After a cancel, a new event must leave the last script unchanged.
		send(0, 0, 0, 99000000L);
		assertEquals("javascript:SHELL.systemAccelerometerNotification('1.0,0.0,-0.5,1234')", Launch.lastUrl(shell));
	}

	@Test
	public void hardFastFlipsGiveOneShake() {
		assertEquals("", page.registerForAccelerometerShakeEvent("medium", "medium", 2));
		float g = SensorManager.GRAVITY_EARTH;
		// soft flips do not count
		for (int i = 0; i < 6; i++) {
			// x swings only between -0.1 g and +0.1 g, which for the "medium" setting must not
			// move the page off its start URL.
			send(i % 2 == 0 ? -0.1f * g : 0.1f * g, 0.1f * g, g, 0);
		}
		assertEquals("http://localhost:8089/index.html", Launch.lastUrl(shell));
		for (int i = 0; i < 4; i++) {
			// Four swings between -2 g and +2 g are enough to give the single shake callback for
			// howMany 2.
			send(i % 2 == 0 ? -2 * g : 2 * g, g, g, 0);
		}
		assertEquals("javascript:accelerometerHLEvent_callback('shake')", Launch.lastUrl(shell));
		// One shake ends the registration: no listener is left.
		assertEquals(0, sensors.getListeners().size());
	}

	@Test
	public void slowFlipsGiveNoShake() throws InterruptedException {
		assertEquals("", page.registerForAccelerometerShakeEvent("easy", "fast", 1));
		float g = SensorManager.GRAVITY_EARTH;
		// "fast": flips more than 300 ms apart do not count
		for (int i = 0; i < 3; i++) {
			// Every event carries timestamp 0, so the 350 ms gaps between flips have to come from
			// real sleeps.
			Thread.sleep(350);
			send(i % 2 == 0 ? -2 * g : 2 * g, g, g, 0);
		}
		assertEquals("http://localhost:8089/index.html", Launch.lastUrl(shell));
		// Without a shake, the listener stays registered.
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void cancelBeforeAnyRegistrationFails() {
		// Cancelling before anything is registered returns this failure text instead of the empty
		// string.
		assertEquals("Failed to cancel listener", page.cancelAccelerometerEvent());
	}
}
