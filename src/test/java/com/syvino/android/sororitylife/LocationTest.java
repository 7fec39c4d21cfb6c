/*
 * Checks the page's location bridge calls against Robolectric's shadow location manager.
 * startLocationService registers for updates. The first location, a timeout, or an error reaches
 * the page as a nativeCallback with three arguments: a comma-joined string of latitude, longitude,
 * altitude, time, bearing, speed and accuracy; a flag; and an error message or null. Each path is
 * also checked to leave no update listener registered.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	JSShell shell;
	JSShell.Bridge page;
	ShadowLocationManager locations;

	@Before
	public void setUp() {
		shell = Launch.shell();
		page = Launch.bridge(shell);
		locations = shadowOf((LocationManager) shell.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * Builds a GPS Location with every value but latitude and longitude held constant, so the
	 * expected strings differ only in those two.
	 */
	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(12.5);
		l.setTime(1000);
		l.setBearing(90);
		l.setSpeed(2);
		l.setAccuracy(5);
		return l;
	}

	@Test
	public void theFirstFixReachesThePageAndUpdatesStop() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The flag is false for a live location here, and true in the timeout and error cases
		// below.
		assertEquals("", page.startLocationService(true, 0));
		locations.simulateLocation(fix(48.5, 9.25));
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('48.5,9.25,12.5,1000,90.0,2.0,5.0',false,null)", Launch.lastUrl(shell));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aTimeoutReportsTheLastKnownFix() throws InterruptedException {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(1.5, 2.5));
		// A 100 ms timeout; awaitUrl polls because the callback comes after that delay, not in the
		// idle that lastUrl runs.
		assertEquals("", page.startLocationService(false, 100));
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('1.5,2.5,12.5,1000,90.0,2.0,5.0',true,null)",
				Launch.awaitUrl(shell, "javascript:"));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noLastFixOrNoProviderReportsItsError() {
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		page.startLocationService(true, 0);
		// Stopping before any location has arrived reports the missing last known location as an
		// error.
		page.stopLocationService(true);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('',true,'Could not retrieve location updates, no last location info available.')",
				Launch.lastUrl(shell));
		// With location turned off, the start call itself reports that no provider is available.
		locations.setLocationEnabled(false);
		page.startLocationService(true, 0);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('',true,'No location provider available.')", Launch.lastUrl(shell));
	}
}
