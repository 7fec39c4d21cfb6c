/*
 * Implements Ads by holding the TJCConfig it is given; fetchAd returns null for any context.
 */
package com.tapjoy.ads;

import android.content.Context;

import com.tapjoy.common.utility.TJCConfig;

public class VideoEggAds implements Ads{

	private TJCConfig config = null;
	
	public VideoEggAds(TJCConfig config) {
		this.config = config;
	}
	
	/*
	 * @see com.tapjoy.ads.Ads#fetchAd(android.content.Context)
	 */
	@Override
	public Object fetchAd(Context ctx) {
		return null;
	}

}
