/*
 * Gets one location fix and reports it to JavaScript through SHELL.CMDQUEUE.nativeCallback.
 * startLocationService picks the best enabled provider, asks for updates and may start a
 * LocationThread timer. The first onLocationChanged reports that fix with false and stops the
 * service. If the timer runs out first, it posts stopLocationService(true), which reports the last
 * known location, or an error text, with true. lMgr, strLocProviderName and mTimerThread are
 * shared between these paths. stopLocationService sets lMgr to null, so reports that come after it
 * find nothing to report.
 */
package com.syvino.android.sororitylife;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class location implements LocationListener {
	/**
	 * Bound to the constructing thread's looper; the timer posts its stop through it, so the stop
	 * runs on that thread and not on the timer thread.
	 */
	Handler mHandler;
	ScriptRunner mScriptRunner;
	String strLocProviderName;
	LocationManager lMgr;
	LocationThread mTimerThread;

	location(ScriptRunner scriptRunner) {
		this.mHandler = new Handler();
		strLocProviderName = null;
		mScriptRunner = scriptRunner;
	}

	/**
	 * timeOut is in milliseconds and 0 means no timer. A missing provider or any exception forces
	 * a stop that reports an error or the last location. The returned string is always empty.
	 */
	public String startLocationService(Context ctx, boolean bAccuracyDesired,
			int timeOut) {
		StringBuilder errorString = new StringBuilder("");
		try {
			lMgr = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);

			// Create a criteria object needed to retrieve the provider
			Criteria criteria = new Criteria();

			// Find the best available provider
			if (bAccuracyDesired) {
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
			} else {
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			}
			criteria.setAltitudeRequired(true);
			criteria.setBearingRequired(true);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			criteria.setSpeedRequired(true);
			strLocProviderName = lMgr.getBestProvider(criteria, true);

			if (strLocProviderName != null) {
				// Updates are asked for every 60000 ms with no minimum distance.
				long notifTimeInMS = 1000 * 60;
				float notifDistanceInMeters = 0;
				lMgr.requestLocationUpdates(strLocProviderName,
						notifTimeInMS, notifDistanceInMeters, this);

				if (timeOut != 0) {
					mTimerThread = new LocationThread(timeOut);
					mTimerThread.start();
				}
			} else {
				stopLocationService(true);
			}

		} catch (Exception e) {
			stopLocationService(true);
		}
		return errorString.toString();
	}

	/**
	 * requestClose blocks until the timer thread exits. With bForceCancel true the last known
	 * location is reported before updates are removed. lMgr is then nulled, but strLocProviderName
	 * is kept.
	 */
	public String stopLocationService(boolean bForceCancel) {
		StringBuilder errorString = new StringBuilder("");

		if (mTimerThread != null && mTimerThread.isAlive()) {
			mTimerThread.requestClose();
		}

		if (bForceCancel) {
			if (lMgr != null) {
				// get the last known location and call the javascript callback
				// with it
				getLastKnownLocation();
			}
		}
		if (lMgr != null) {
			lMgr.removeUpdates(this);
		}
		lMgr = null;
		return errorString.toString();
	}

	/**
	 * Needs a non-null lMgr whenever a provider name is set; stopLocationService checks this
	 * before calling. On success it sends the location string, true and null. Otherwise it sends
	 * an empty string, true and the error text.
	 */
	protected boolean getLastKnownLocation() {
		boolean bSuccess = false;
		StringBuilder errorString = new StringBuilder("");
		if (strLocProviderName != null) {
			Location lastLoc = lMgr.getLastKnownLocation(strLocProviderName);

			if (lastLoc != null) {
				String lastLocInfo = parseLocationInfo(lastLoc);
				bSuccess = true;
				mScriptRunner.execJS("javascript:SHELL.CMDQUEUE." + "nativeCallback"
						+ "('" + lastLocInfo + "'," + true + "," + null
						+ ")");
			} else {
				errorString.append("Could not retrieve location updates, no last location info available.");
				mScriptRunner.execJS("javascript:SHELL.CMDQUEUE." + "nativeCallback"
						+ "('" + "" + "'," + true + ",'" + errorString
						+ "')");
			}
		} else {
			errorString.append("No location provider available.");
			mScriptRunner.execJS("javascript:SHELL.CMDQUEUE." + "nativeCallback"
					+ "('" + "" + "'," + true + ",'" + errorString + "')");
		}
		return bSuccess;
	}

	private class LocationThread extends Thread {
		boolean bIsCanceled = false;
		int iTimeoutInMS = 0;

		public LocationThread(int timeoutInMS) {
			this.iTimeoutInMS = timeoutInMS;
		}

		/**
		 * The flag is set and notify called under the same lock that run waits on, so the wait
		 * ends at once. join then holds the caller until run has finished.
		 */
		public void requestClose() {
			synchronized (this) {
				bIsCanceled = true;
				notify();
			}
			try {
				join();
			} catch (InterruptedException e) {
				Log.e("LBS", "Failed to join", e);
			}
		}

		public void run() {
			try {
				synchronized (this) {
					try {
						// The thread is only created for a non-zero timeout. A negative one makes
						// wait throw IllegalArgumentException, which the outer catch logs.
						wait(iTimeoutInMS);
					} catch (InterruptedException e) {
					}
				}
				if (!bIsCanceled) {
					// timed out without being closed: stop and report the last known location
					mHandler.post(new Runnable() {
						public void run() {
							stopLocationService(true);
						}
					});
				}
			} catch (Exception e) {
				Log.e("LBS", "Error initializing LBS Service support", e);
			}
		}
	};

	/**
	 * Joins latitude, longitude, altitude, time, bearing, speed and accuracy with commas. For
	 * example, latitude 1.5 and longitude 2.0 with the rest zero give "1.5,2.0,0.0,0,0.0,0.0,0.0".
	 * A null location gives "".
	 */
	protected String parseLocationInfo(Location loc) {
		String outLoc = "";
		if (loc != null) {
			double locLatitude = loc.getLatitude();
			double locLongitude = loc.getLongitude();
			double locAltitude = loc.getAltitude();
			long locTimeStamp = loc.getTime();
			float locHeading = loc.getBearing();
			float locSpeed = loc.getSpeed();
			float locAccuracy = loc.getAccuracy();
			outLoc = locLatitude + "," + locLongitude + "," + locAltitude + ","
					+ locTimeStamp + "," + locHeading + "," + locSpeed + ","
					+ locAccuracy;
		}
		return outLoc;
	}

	/**
	 * The first fix ends the session: it is reported with false, then stopLocationService(false)
	 * removes updates without sending a second, last-known report.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		String locInfo = parseLocationInfo(loc);
		mScriptRunner.execJS("javascript:SHELL.CMDQUEUE." + "nativeCallback"
				+ "('" + locInfo + "'," + false + "," + null
				+ ")");
		stopLocationService(false);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
}
