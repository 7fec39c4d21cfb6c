/*
 * Keeps an ad request's view, context, listener and event ID so that fetchPendingAd can later
 * replay the request through TapjoyAdView.getAd.
 */
package com.tapjoy.ads;

import android.content.Context;

/**
 * Holds the parameters of an ad request that is still pending.
 */
public class PendingAds {
	
	TapjoyAdView adView = null;
	Context context = null;	
	TapjoyCustomAdListener customAdListener = null;
	int eventId = -1;
	boolean preLoadCalled = false;
	
	/**
	 * Sets preLoadCalled and leaves context and listener null and eventId -1 until the setters
	 * fill them.
	 */
	public PendingAds(TapjoyAdView ad) {
		this.adView = ad;
		preLoadCalled = true;
	}
	
	public PendingAds(TapjoyAdView ad, Context context, TapjoyCustomAdListener customAdListener, int eventId) {
		this.adView = ad;
		this.context = context;
		this.customAdListener = customAdListener;
		this.eventId = eventId;
	}
	
	/**
	 * Passes the stored values unchanged, so after the one-argument constructor getAd receives
	 * null and -1 unless the setters ran first.
	 */
	public void fetchPendingAd() {
		adView.getAd(this.context, this.customAdListener, this.eventId);
	}

	public TapjoyAdView getAdView() {
		return adView;
	}

	public void setAdView(TapjoyAdView adView) {
		this.adView = adView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public TapjoyCustomAdListener getCustomAdListener() {
		return customAdListener;
	}

	public void setCustomAdListener(TapjoyCustomAdListener customAdListener) {
		this.customAdListener = customAdListener;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public boolean isPreLoadCalled() {
		return preLoadCalled;
	}

	public void setPreLoadCalled(boolean preLoadCalled) {
		this.preLoadCalled = preLoadCalled;
	}
	
}
