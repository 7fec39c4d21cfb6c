package com.tapjoy.common.bean.ads;

import android.graphics.drawable.Drawable;

/**
 * Holder for an ad image, its link and where the link opens. No field is checked, so any of them
 * may be null.
 */
public class Ad {
	
	Drawable drawable = null;
	String linkURL;
	String openIn;
	
	public Ad() {
		
	}
	
	public Ad(Drawable d, String link) {
		// When no target is given, links open in "Browser".
		this(d, link, "Browser");
	}
	
	public Ad(Drawable dr, String link, String openIn) {
		linkURL = link;
		drawable = dr;
		this.openIn = openIn;
	}
	
	/**
	 * @return the linkURL
	 */
	public String getLinkURL() {
		return linkURL;
	}
	/**
	 * @param linkURL the linkURL to set
	 */
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}
	/**
	 * @return the drawable
	 */
	public Drawable getDrawable() {
		return drawable;
	}
	/**
	 * @param drawable the drawable to set
	 */
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	
	public String getOpenIn() {
		return openIn;
	}
	
	public void setOpenIn(String openIn) {
		this.openIn = openIn;
	}
}
