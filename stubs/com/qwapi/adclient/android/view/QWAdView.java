/*
 * Stand-in for the Quattro ad SDK, which no package registry serves. The ad service is not
 * rebuilt: this holds only what the app calls.
 */
package com.qwapi.adclient.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.qwapi.adclient.android.AdRequestorEventsListener;
import com.qwapi.adclient.android.data.Ad;
import com.qwapi.adclient.android.requestparams.AdRequestParams;
import com.qwapi.adclient.android.requestparams.AnimationType;
import com.qwapi.adclient.android.requestparams.DisplayMode;
import com.qwapi.adclient.android.requestparams.MediaType;
import com.qwapi.adclient.android.requestparams.Placement;

/**
 * The ad view: a plain coloured banner of 50 dp that reports its request to the listener as
 * served.
 */
public class QWAdView extends View {

	public QWAdView(Context context, String siteId, String publisherId, MediaType mediaType,
			Placement placement, DisplayMode displayMode, int refreshInterval,
			AnimationType animationType, AdRequestorEventsListener listener, boolean testMode) {
		super(context);
		setBackgroundColor(Color.rgb(0x33, 0x66, 0xcc));
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		listener.onAdRequestSuccessful(context,
				new AdRequestParams(siteId, publisherId, mediaType, placement), new Ad());
	}
}
