/*
 * Callbacks for the start and end of a custom ad event, each returning a boolean.
 */
package com.tapjoy.ads;

import com.tapjoy.common.bean.ads.CustomAdEvent;

public interface TapjoyCustomAdListener {
	
	public boolean showCustomAd(CustomAdEvent event);
	
	public boolean showCustomAdEnd(CustomAdEvent event);
}
