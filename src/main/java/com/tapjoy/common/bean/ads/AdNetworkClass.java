package com.tapjoy.common.bean.ads;

/**
 * Plain settings holder with no validation. Strings stay null and ints 0 until set, and both flags
 * start false.
 */
public class AdNetworkClass {
	
	private String adFormat;
	private String adLibraryName;
	private String adCampaignId;
	/**
	 * The three game IDs are independent fields. None is required, and an unset one stays null.
	 */
	private String adNetworkGameID1;
	private String adNetworkGameID2;
	private String adNetworkGameID3;
	/**
	 * Stored as given: it is not checked against anything here, so zero or negative values are
	 * kept.
	 */
	private int maxTimesToShowAdOnDevice;
	/**
	 * The five intervals are separate fields with no range or ordering enforced between them. All
	 * start at 0, so an unset interval cannot be told apart from a zero one.
	 */
	private int eventInterval1;
	private int eventInterval2;
	private int eventInterval3;
	private int eventInterval4;
	private int eventInterval5;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean customAd;
	private boolean callAdShown;
	/**
	 * @return the adLibraryName
	 */
	public String getAdLibraryName() {
		return adLibraryName;
	}
	/**
	 * @param adLibraryName the adLibraryName to set
	 */
	public void setAdLibraryName(String adLibraryName) {
		this.adLibraryName = adLibraryName;
	}
	/**
	 * @return the adCampaignId
	 */
	public String getAdCampaignId() {
		return adCampaignId;
	}
	/**
	 * @param adCampaignId the adCampaignId to set
	 */
	public void setAdCampaignId(String adCampaignId) {
		this.adCampaignId = adCampaignId;
	}
	/**
	 * @return the maxTimesToShowAdOnDevice
	 */
	public int getMaxTimesToShowAdOnDevice() {
		return maxTimesToShowAdOnDevice;
	}
	/**
	 * @param maxTimesToShowAdOnDevice the maxTimesToShowAdOnDevice to set
	 */
	public void setMaxTimesToShowAdOnDevice(int maxTimesToShowAdOnDevice) {
		this.maxTimesToShowAdOnDevice = maxTimesToShowAdOnDevice;
	}
	/**
	 * @return the callAdShown
	 */
	public boolean isCallAdShown() {
		return callAdShown;
	}
	/**
	 * @param callAdShown the callAdShown to set
	 */
	public void setCallAdShown(boolean callAdShown) {
		this.callAdShown = callAdShown;
	}
	/**
	 * @return the eventInterval1
	 */
	public int getEventInterval1() {
		return eventInterval1;
	}
	/**
	 * @param eventInterval1 the eventInterval1 to set
	 */
	public void setEventInterval1(int eventInterval1) {
		this.eventInterval1 = eventInterval1;
	}
	/**
	 * @return the eventInterval2
	 */
	public int getEventInterval2() {
		return eventInterval2;
	}
	/**
	 * @param eventInterval2 the eventInterval2 to set
	 */
	public void setEventInterval2(int eventInterval2) {
		this.eventInterval2 = eventInterval2;
	}
	/**
	 * @return the eventInterval3
	 */
	public int getEventInterval3() {
		return eventInterval3;
	}
	/**
	 * @param eventInterval3 the eventInterval3 to set
	 */
	public void setEventInterval3(int eventInterval3) {
		this.eventInterval3 = eventInterval3;
	}
	/**
	 * @return the eventInterval4
	 */
	public int getEventInterval4() {
		return eventInterval4;
	}
	/**
	 * @param eventInterval4 the eventInterval4 to set
	 */
	public void setEventInterval4(int eventInterval4) {
		this.eventInterval4 = eventInterval4;
	}
	/**
	 * @return the eventInterval5
	 */
	public int getEventInterval5() {
		return eventInterval5;
	}
	/**
	 * @param eventInterval5 the eventInterval5 to set
	 */
	public void setEventInterval5(int eventInterval5) {
		this.eventInterval5 = eventInterval5;
	}
	/**
	 * @return the adNetworkGameID1
	 */
	public String getAdNetworkGameID1() {
		return adNetworkGameID1;
	}
	/**
	 * @param adNetworkGameID1 the adNetworkGameID1 to set
	 */
	public void setAdNetworkGameID1(String adNetworkGameID1) {
		this.adNetworkGameID1 = adNetworkGameID1;
	}
	/**
	 * @return the adNetworkGameID2
	 */
	public String getAdNetworkGameID2() {
		return adNetworkGameID2;
	}
	/**
	 * @param adNetworkGameID2 the adNetworkGameID2 to set
	 */
	public void setAdNetworkGameID2(String adNetworkGameID2) {
		this.adNetworkGameID2 = adNetworkGameID2;
	}
	/**
	 * @return the adNetworkGameID3
	 */
	public String getAdNetworkGameID3() {
		return adNetworkGameID3;
	}
	/**
	 * @param adNetworkGameID3 the adNetworkGameID3 to set
	 */
	public void setAdNetworkGameID3(String adNetworkGameID3) {
		this.adNetworkGameID3 = adNetworkGameID3;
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
	 * @return the customAd
	 */
	public boolean isCustomAd() {
		return customAd;
	}
	/**
	 * @param customAd the customAd to set
	 */
	public void setCustomAd(boolean customAd) {
		this.customAd = customAd;
	}

}
