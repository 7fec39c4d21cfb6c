/*
 * Stand-in for the Quattro ad SDK, which no package registry serves. The ad service is not
 * rebuilt: this holds only what the app calls.
 */
package com.qwapi.adclient.android;

import android.content.Context;

import com.qwapi.adclient.android.data.Ad;
import com.qwapi.adclient.android.data.Status;
import com.qwapi.adclient.android.requestparams.AdRequestParams;

/**
 * Told how an ad request ended; both callbacks do nothing unless overridden.
 */
public abstract class AdRequestorEventsListener {

	public void onAdRequestFailed(Context context, AdRequestParams params, Status status) {
	}

	public void onAdRequestSuccessful(Context context, AdRequestParams params, Ad ad) {
	}
}
