/*
 * Common contract for ad sources, each returning its own ad type from fetchAd.
 */
package com.tapjoy.ads;

import android.content.Context;

public interface Ads {
	
	public Object fetchAd(Context ctx);
	
}
