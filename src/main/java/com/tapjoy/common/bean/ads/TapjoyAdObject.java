package com.tapjoy.common.bean.ads;

import java.io.InputStream;

/**
 * String-keyed ad record that can also carry its image as a stream, plus the openIn target.
 * Nothing is validated, and all references start null.
 */
public class TapjoyAdObject {
	
	private String adMessage;
	/**
	 * Kept as a string, so the value need not be numeric, unlike the int ID in TapjoyAd.
	 */
	private String adId;
	private String clickURL;
	private String adFormat;
	private int ticketsForConverting;
	private boolean canBeShownOffline;
	private String adImpressionId;
	/**
	 * Only the reference is held. This class never reads or closes the stream, so whoever sets it
	 * is responsible for closing it.
	 */
	private InputStream imageStream = null;
	/**
	 * Unlike Ad, no default target is applied here; it stays null until setOpenIn is called.
	 */
	private String openIn;
	private String gameId;
	
	/**
	 * @return the gameId
	 */
	public String getGameId() {
		return gameId;
	}
	/**
	 * @param gameId the gameId to set
	 */
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	/**
	 * @return the clickURL
	 */
	public String getClickURL() {
		return clickURL;
	}
	/**
	 * @param clickURL the clickURL to set
	 */
	public void setClickURL(String clickURL) {
		this.clickURL = clickURL;
	}
	/**
	 * @return the adMessage
	 */
	public String getAdMessage() {
		return adMessage;
	}
	/**
	 * @param adMessage the adMessage to set
	 */
	public void setAdMessage(String adMessage) {
		this.adMessage = adMessage;
	}
	/**
	 * @return the adFormat
	 */
	public String getAdFormat() {
		return adFormat;
	}
	/**
	 * @param adFormat the adFormat to set
	 */
	public void setAdFormat(String adFormat) {
		this.adFormat = adFormat;
	}
	/**
	 * @return the ticketsForConverting
	 */
	public int getTicketsForConverting() {
		return ticketsForConverting;
	}
	/**
	 * @param ticketsForConverting the ticketsForConverting to set
	 */
	public void setTicketsForConverting(int ticketsForConverting) {
		this.ticketsForConverting = ticketsForConverting;
	}
	/**
	 * @return the canBeShownOffline
	 */
	public boolean isCanBeShownOffline() {
		return canBeShownOffline;
	}
	/**
	 * @param canBeShownOffline the canBeShownOffline to set
	 */
	public void setCanBeShownOffline(boolean canBeShownOffline) {
		this.canBeShownOffline = canBeShownOffline;
	}
	/**
	 * @return the adId
	 */
	public String getAdId() {
		return adId;
	}
	/**
	 * @param adId the adId to set
	 */
	public void setAdId(String adId) {
		this.adId = adId;
	}
	/**
	 * @return the adImpressionId
	 */
	public String getAdImpressionId() {
		return adImpressionId;
	}
	/**
	 * @param adImpressionId the adImpressionId to set
	 */
	public void setAdImpressionId(String adImpressionId) {
		this.adImpressionId = adImpressionId;
	}
	/**
	 * @return the imageStream
	 */
	public InputStream getImageStream() {
		return imageStream;
	}
	/**
	 * @param imageStream the imageStream to set
	 */
	public void setImageStream(InputStream imageStream) {
		this.imageStream = imageStream;
	}
	
	/**
	 * @param openIn the openIn to set
	 */
	public void setOpenIn(String openIn) {
		this.openIn = openIn;
	}
	/**
	 * @return the openIn
	 */
	public String getOpenIn() {
		return openIn;
	}
}
