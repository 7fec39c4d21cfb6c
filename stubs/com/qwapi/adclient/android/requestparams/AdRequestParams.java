/*
 * Stand-in for the Quattro ad SDK, which no package registry serves. The ad service is not
 * rebuilt: this holds only what the app calls.
 */
package com.qwapi.adclient.android.requestparams;

/**
 * What an ad request asked for.
 */
public class AdRequestParams {

	public final String siteId;
	public final String publisherId;
	public final MediaType mediaType;
	public final Placement placement;

	public AdRequestParams(String siteId, String publisherId, MediaType mediaType, Placement placement) {
		this.siteId = siteId;
		this.publisherId = publisherId;
		this.mediaType = mediaType;
		this.placement = placement;
	}
}
