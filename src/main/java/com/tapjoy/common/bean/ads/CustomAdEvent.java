/*
 * Holds a provider string, the view group an event came from and a flag for whether a custom ad's
 * time has elapsed, with plain getters and setters.
 */
package com.tapjoy.common.bean.ads;

import android.view.ViewGroup;

public class CustomAdEvent {

	/**
	 * Starts as an empty string, so getAdProvider returns non-null until null is set.
	 */
	private String adProvider = "";
	private ViewGroup sourceView = null;
	private boolean customAdTimeElapsed = false;

	
	public String getAdProvider() {
		return adProvider;
	}
	
	public void setAdProvider(String adProvider) {
		this.adProvider = adProvider;
	}
	
	public ViewGroup getSourceView() {
		return sourceView;
	}
	
	public void setSourceView(ViewGroup sourceView) {
		this.sourceView = sourceView;
	}
	
	public void setCustomAdTimeElapsed(boolean time) {
		this.customAdTimeElapsed = time;
	}
	
	public boolean isCustomAdTimeElapsed() {
		return this.customAdTimeElapsed;
	}

	
}
