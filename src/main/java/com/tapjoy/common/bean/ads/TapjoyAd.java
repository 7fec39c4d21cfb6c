package com.tapjoy.common.bean.ads;

/**
 * IDs here are ints, while TapjoyAdObject keeps adId and adImpressionId as strings. Moving a value
 * from that class into this one needs parsing.
 */
public class TapjoyAd {
	
	private String adMessage;
	/**
	 * This is 0 until set, so a zero ID cannot be told apart from an unset one.
	 */
	private int adID;
	private String clickURL;
	private String adFormat;
	/**
	 * Not checked: zero or negative counts are stored as given.
	 */
	private int ticketsForConverting;
	/**
	 * Starts false until set.
	 */
	private boolean canBeShownOffline;
	private int adImpressionId;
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
	 * @return the adID
	 */
	public int getAdID() {
		return adID;
	}
	/**
	 * @param adID the adID to set
	 */
	public void setAdID(int adID) {
		this.adID = adID;
	}
	/**
	 * @return the adImpressionId
	 */
	public int getAdImpressionId() {
		return adImpressionId;
	}
	/**
	 * @param adImpressionId the adImpressionId to set
	 */
	public void setAdImpressionId(int adImpressionId) {
		this.adImpressionId = adImpressionId;
	}

}
