/*
 * Keeps one shared ad configuration for the process. It holds a list of network entries with a
 * cursor into it, the provider name and campaign id resolved from the entry under that cursor, and
 * default request values for several networks, each with a getter and setter. nextNetwork moves
 * the cursor one step and then resolves the entry through fetchCurrentAdPrividerName, which either
 * copies the entry's library name and campaign id or falls back to "noAd". resetNetworkIndex puts
 * the cursor back before the first entry. The parameter builders join the stored fields into query
 * strings, and releaseTJCAdConfigInstance drops the shared instance so the next lookup builds a
 * fresh one with defaults.
 */
package com.tapjoy.common.utility.ads;

import android.content.Context;
import android.os.Handler;

import com.tapjoy.common.bean.ads.AdNetworkClass;
import com.tapjoy.common.bean.ads.AdOrderData;
import com.tapjoy.common.utility.TJCConfig;
import com.tapjoy.common.utility.TapjoyLog;

import java.util.List;

/**
 * The constructor is private, so instances come only from getTJCAdConfigInstance, and every caller
 * shares the state on that one object.
 */
public class TJCAdConfig {
	/**
	 * Public and static, so any caller can read it or clear it directly; getTJCAdConfigInstance
	 * fills it lazily.
	 */
	public static TJCAdConfig adConfig = null;
	/**
	 * Raw list whose elements are cast to AdNetworkClass when read, so an element of any other
	 * type throws ClassCastException in both fetch methods.
	 */
	private List networkArrayList = null;
	/**
	 * TJCAdUtility.getTapjoyAd reads this to choose which ad object to build. The code here sets
	 * it to "tapjoyads" in the constructor, to an entry's trimmed library name, or to "noAd".
	 */
	private String adProviderName = null;
	/**
	 * Cursor into networkArrayList; -1 means nothing is selected yet. nextNetwork increments
	 * before reading, so its first call looks at index 0.
	 */
	private int selectedNetworkIndex = -1;
	private List fetchedAdImagesListOfTapjoyConnect = null;
	private Handler handler = null;
	private AdOrderData adOrderData = null;
	/**
	 * Sent as EventID and EventSequenceNumber by getTapjoyAdObjectParameters.
	 */
	private String eventIdForTapjoy = "1";
	private String eventSequenceNumberForTapjoy = "1";
	private String adCampaignIDforTapjoy = "";
	/**
	 * The URL itself is not part of getSmaatoParameters; the fields after it are, in declaration
	 * order.
	 */
	private String smaatoWebServiceURL = "http://soma.smaato.com/oapi/reqAd.jsp";
	private String smaatoAdspace = "0";
	private String smaatoPublisherId = "0";
	private String smaatoBeacons = "true";
	private String smaatoDeviceIp = "123.45.67.89";
	private String smaatoFormat = "IMG";
	private String smaatoPosition = "top";
	private String smaatoAdCount = "1";
	private String smaatoResponse = "XML";
	private String smaatoUser = "900";
	private String smaatoWidth = "320";
	private String smaatoHeight = "55";
	private String campaignIdForSmaato="";
	/**
	 * getMobclixParameters uses the code, device id, ip and user agent fields but not this URL.
	 */
	private String mobclixWebServiceURL = "http://ads.mobclix.com/";
	private String mobclixAdCode = "YOUR_MOBCLIX_AD_CODE";
	private String mobclixUserAgent = "Mozilla%2F5.0+%28iPhone%3B+U%3B+CPU+iPhone+OS+2_2+like+Mac+OS+X%3B+en-us%29+AppleWebKit%2F525.18.1+%28KHTML%2C+like+Gecko%29+Version%2F3.1.1+Mobile%2F5G77+Safari%2F525.20";
	private String mobclixIp = "123.456.789.123";
	private String mobclixDeviceId = "1246901637";
	private String campaignIdForMobiclix="";
	private String quattroSiteId = "Quattro_Wireless_Demo";
	private String quattroPublisherId = "YOUR_QUATTRO_PUBLISHER_ID";
	private String campaignIDForQuattro="";
	private String campaignIDForVideoEgg="";
	private String campaignIDForTapjoyAds="";
	private String campaignIdForAdmob="";
	
	/**
	 * Reassigns the same values as the field initializers, except that adProviderName becomes
	 * "tapjoyads" instead of null. A fresh instance therefore takes the tapjoyads branch in
	 * getTapjoyAd before any entry is resolved. adCampaignIDforTapjoy is not reassigned and keeps
	 * "" from its initializer.
	 */
	private TJCAdConfig() 
	{
		networkArrayList = null;
		adProviderName = "tapjoyads";
		selectedNetworkIndex = -1;
		fetchedAdImagesListOfTapjoyConnect = null;
		handler = null;
		adOrderData = null;
		eventIdForTapjoy = "1";
		eventSequenceNumberForTapjoy = "1";
		smaatoWebServiceURL = "http://soma.smaato.com/oapi/reqAd.jsp";
		smaatoAdspace = "0";
		smaatoPublisherId = "0";
		smaatoBeacons = "true";
		smaatoDeviceIp = "123.45.67.89";
		smaatoFormat = "IMG";
		smaatoPosition = "top";
		smaatoAdCount = "1";
		smaatoResponse = "XML";
		smaatoUser = "900";
		smaatoWidth = "320";
		smaatoHeight = "55";
		
		mobclixWebServiceURL = "http://ads.mobclix.com/";
		mobclixAdCode = "YOUR_MOBCLIX_AD_CODE";
		mobclixUserAgent = "Mozilla%2F5.0+%28iPhone%3B+U%3B+CPU+iPhone+OS+2_2+like+Mac+OS+X%3B+en-us%29+AppleWebKit%2F525.18.1+%28KHTML%2C+like+Gecko%29+Version%2F3.1.1+Mobile%2F5G77+Safari%2F525.20";
		mobclixIp = "123.456.789.123";
		mobclixDeviceId = "1246901637";
		quattroSiteId = "Quattro_Wireless_Demo";
		quattroPublisherId = "YOUR_QUATTRO_PUBLISHER_ID";
		
		campaignIdForSmaato="";
		campaignIdForMobiclix="";
		campaignIDForQuattro="";
		campaignIDForVideoEgg="";
		campaignIDForTapjoyAds="";
		campaignIdForAdmob="";
		TapjoyLog.i("TapjoyAds", "Ad Config instace created successfully.");	
	}
	
	/**
	 * The first call constructs the instance and logs. Later calls return that same object until
	 * releaseTJCAdConfigInstance clears the field.
	 */
	public static TJCAdConfig getTJCAdConfigInstance()
	{
		if(adConfig == null)
		{
			adConfig = new TJCAdConfig();
		}
		return adConfig;
	}

	/**
	 * The cursor grows on every call and is never capped. With two entries, starting from -1, the
	 * calls check index 0 and then 1. The third call moves to 2, past the end, so the provider
	 * becomes "noAd" and it returns false.
	 */
	public boolean nextNetwork(int eventId)
	{
		selectedNetworkIndex=selectedNetworkIndex+1;
		return fetchCurrentAdPrividerName(eventId);
	}
	
	// Returns true only when the selected network is enabled for the event and has a campaign id.
	public boolean fetchCurrentAdPrividerName(int eventId)
	{
		
		// A cursor of -1, before nextNetwork has moved it, selects no network.
		if(networkArrayList != null && selectedNetworkIndex >= 0 && networkArrayList.size() > selectedNetworkIndex)
		{
			if(networkArrayList.size() !=0 ){				
				AdNetworkClass obj = (AdNetworkClass)networkArrayList.get(selectedNetworkIndex);
				boolean eventKnown = false;
				int eventInterval = 0;
				// Event ids 1 to 5 select the matching interval getter. Any other id leaves
				// eventKnown false, so the entry is treated as not serving that event.
				switch(eventId){
				case 1:
					eventKnown = true;
					eventInterval = obj.getEventInterval1();
					break;
				case 2:
					eventKnown = true;
					eventInterval = obj.getEventInterval2();
					break;
				case 3:
					eventKnown = true;
					eventInterval = obj.getEventInterval3();
					break;
				case 4:
					eventKnown = true;
					eventInterval = obj.getEventInterval4();
					break;
				case 5:
					eventKnown = true;
					eventInterval = obj.getEventInterval5();
					break;
				}
				// Only an interval of exactly 1 counts as enabled; 0 or 2 both fall to "noAd".
				if(eventKnown && eventInterval==1){					
					String adProviderNameTemp = obj.getAdLibraryName();
					if(adProviderNameTemp != null && adProviderNameTemp.trim().length() > 0)
					{
						// The name is stored trimmed, so an entry naming " smaato " matches the
						// "smaato" branch in getTapjoyAd.
						this.adProviderName = adProviderNameTemp.trim();
						String adCampaignIdTemp = obj.getAdCampaignId();
						if(adCampaignIdTemp != null && adCampaignIdTemp.trim().length() > 0)
						{
							this.adCampaignIDforTapjoy = adCampaignIdTemp.trim();
							return true;
						}
						else
						{
							// Here the provider name stays set from the entry, yet the call
							// returns false with the campaign id cleared.
							adCampaignIDforTapjoy = "";
						}
					}
					else
					{
						// This branch sets "noAd" but leaves adCampaignIDforTapjoy as it was.
						this.adProviderName = "noAd";
					}
				}
				else
				{
					this.adProviderName = "noAd";
					adCampaignIDforTapjoy = "";
				}
			}
			else
			{
				this.adProviderName = "noAd";
				adCampaignIDforTapjoy = "";
			}
		}
		else 
		{
			this.adProviderName = "noAd";
			adCampaignIDforTapjoy = "";
		}
		return false;
	}

	/**
	 * Returns null when there is no list or the cursor is -1 or past its end.
	 */
	public AdNetworkClass fetchCurrentNetworkProvider()
	{
		AdNetworkClass obj = null;
		// Same bounds check as fetchCurrentAdPrividerName, but it only reads the list and changes
		// no field.
		if(networkArrayList != null && selectedNetworkIndex >= 0 && networkArrayList.size() > selectedNetworkIndex)
		{
		    obj = (AdNetworkClass)networkArrayList.get(selectedNetworkIndex);
		}
		
		return obj;
	}
	
	
	public String getAdProviderName() {
		return adProviderName;
	}
	public void setAdProviderName(String adProviderName) {
		this.adProviderName = adProviderName;
	}
	public List getNetworkArrayList() {
		return networkArrayList;
	}
	public void setNetworkArrayList(List networkArrayList) {
		this.networkArrayList = networkArrayList;
	}
	public AdOrderData getAdOrderData() {
		return adOrderData;
	}
	public void setAdOrderData(AdOrderData adOrderData) {
		this.adOrderData = adOrderData;
	}
	
	public String getEventIdForTapjoy() {
		return eventIdForTapjoy;
	}
	public void setEventIdForTapjoy(String eventIdForTapjoy) {
		this.eventIdForTapjoy = eventIdForTapjoy;
	}
	
	public String getEventSequenceNumberForTapjoy() {
		return eventSequenceNumberForTapjoy;
	}
	public void setEventSequenceNumberForTapjoy(String eventSequenceNumberForTapjoy) {
		this.eventSequenceNumberForTapjoy = eventSequenceNumberForTapjoy;
	}
	
	public String getAdCampaignIDforTapjoy() {
		return adCampaignIDforTapjoy;
	}

	public void setAdCampaignIDforTapjoy(String adCampaignIDforTapjoy) {
		this.adCampaignIDforTapjoy = adCampaignIDforTapjoy;
	}

	public String getTapjoyAdObjectParameters(Context ctx)
	{
		// Starts from TJCConfig's parameter string. With defaults and no campaign resolved, the
		// tail is "&EventID=1&EventSequenceNumber=1&AdCampaignID=".
		TJCConfig config = TJCConfig.getTJCConfigInstance(ctx);
		return config.getParameters()+"&EventID="+eventIdForTapjoy+"&EventSequenceNumber="+getEventSequenceNumberForTapjoy()+"&AdCampaignID="+getAdCampaignIDforTapjoy();
	}
	
	public String getSmaatoParameters()
	{
		// Values are joined as stored, with no URL encoding. With defaults the string starts
		// "adspace=0&pub=0&beacon=true" and ends "&width=320&height=55".
		return "adspace="+smaatoAdspace+"&pub="+smaatoPublisherId+"&beacon="+smaatoBeacons+"&devip="+smaatoDeviceIp +"&format="+smaatoFormat+"&position="+smaatoPosition+"&adcount="+smaatoAdCount+"&response="+smaatoResponse+"&user="+smaatoUser+"&width="+smaatoWidth+"&height="+smaatoHeight;
	}
	
	public String getSmaatoWebServiceURL() {
		return smaatoWebServiceURL;
	}
	public void setSmaatoWebServiceURL(String smaatoWebServiceURL) {
		this.smaatoWebServiceURL = smaatoWebServiceURL;
	}
	public String getSmaatoAdspace() {
		return smaatoAdspace;
	}
	public void setSmaatoAdspace(String smaatoAdspace) {
		this.smaatoAdspace = smaatoAdspace;
	}
	public String getSmaatoPublisherId() {
		return smaatoPublisherId;
	}
	public void setSmaatoPublisherId(String smaatoPublisherId) {
		this.smaatoPublisherId = smaatoPublisherId;
	}
	public String getSmaatoBeacons() {
		return smaatoBeacons;
	}
	public void setSmaatoBeacons(String smaatoBeacons) {
		this.smaatoBeacons = smaatoBeacons;
	}
	public String getSmaatoDeviceIp() {
		return smaatoDeviceIp;
	}
	public void setSmaatoDeviceIp(String smaatoDeviceIp) {
		this.smaatoDeviceIp = smaatoDeviceIp;
	}
	public String getSmaatoFormat() {
		return smaatoFormat;
	}
	public void setSmaatoFormat(String smaatoFormat) {
		this.smaatoFormat = smaatoFormat;
	}
	public String getSmaatoPosition() {
		return smaatoPosition;
	}
	public void setSmaatoPosition(String smaatoPosition) {
		this.smaatoPosition = smaatoPosition;
	}
	public String getSmaatoAdCount() {
		return smaatoAdCount;
	}
	public void setSmaatoAdCount(String smaatoAdCount) {
		this.smaatoAdCount = smaatoAdCount;
	}
	public String getSmaatoResponse() {
		return smaatoResponse;
	}
	public void setSmaatoResponse(String smaatoResponse) {
		this.smaatoResponse = smaatoResponse;
	}
	public String getSmaatoUser() {
		return smaatoUser;
	}
	public void setSmaatoUser(String smaatoUser) {
		this.smaatoUser = smaatoUser;
	}
	public String getSmaatoWidth() {
		return smaatoWidth;
	}
	public void setSmaatoWidth(String smaatoWidth) {
		this.smaatoWidth = smaatoWidth;
	}
	public String getSmaatoHeight() {
		return smaatoHeight;
	}
	public void setSmaatoHeight(String smaatoHeight) {
		this.smaatoHeight = smaatoHeight;
	}
	
	public String getMobclixParameters()
	{
		// mobclixUserAgent is stored already percent-encoded and is appended unchanged. The
		// closing "&11=12,34" is a fixed pair that no field controls.
		return "a="+mobclixAdCode+"&u="+mobclixDeviceId+"&ip="+mobclixIp+"&ua="+mobclixUserAgent+"&11=12,34";
	}

	public List getFetchedAdImagesListOfTapjoyConnect() {
		return fetchedAdImagesListOfTapjoyConnect;
	}

	public void setFetchedAdImagesListOfTapjoyConnect(
			List fetchedAdImagesListOfTapjoyConnect) {
		this.fetchedAdImagesListOfTapjoyConnect = fetchedAdImagesListOfTapjoyConnect;
	}

	public int getSelectedNetworkIndex() {
		return selectedNetworkIndex;
	}

	/**
	 * A value outside 0 to size-1 makes both fetch methods treat the cursor as selecting nothing.
	 */
	public void setSelectedNetworkIndex(int selectedNetworkIndex) {
		this.selectedNetworkIndex = selectedNetworkIndex;
	}
	
	/**
	 * Only the cursor is reset; adProviderName and the campaign id keep their last resolved values
	 * until the next nextNetwork call.
	 */
	public void resetNetworkIndex() 
	{
		this.selectedNetworkIndex = -1;
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getMobclixDeviceId() {
		return mobclixDeviceId;
	}

	public void setMobclixDeviceId(String mobclixDeviceId) {
		this.mobclixDeviceId = mobclixDeviceId;
	}


	public String getMobclixWebServiceURL() {
		return mobclixWebServiceURL;
	}

	public void setMobclixWebServiceURL(String mobclixWebServiceURL) {
		this.mobclixWebServiceURL = mobclixWebServiceURL;
	}

	public String getMobclixAdCode() {
		return mobclixAdCode;
	}

	public void setMobclixAdCode(String mobclixAdCode) {
		this.mobclixAdCode = mobclixAdCode;
	}

	public String getMobclixUserAgent() {
		return mobclixUserAgent;
	}

	public void setMobclixUserAgent(String mobclixUserAgent) {
		this.mobclixUserAgent = mobclixUserAgent;
	}

	public String getMobclixIp() {
		return mobclixIp;
	}

	public void setMobclixIp(String mobclixIp) {
		this.mobclixIp = mobclixIp;
	}

	public String getQuattroSiteId() {
		return quattroSiteId;
	}

	public void setQuattroSiteId(String quattroSiteId) {
		this.quattroSiteId = quattroSiteId;
	}

	public String getQuattroPublisherId() {
		return quattroPublisherId;
	}

	public void setQuattroPublisherId(String quattroPublisherId) {
		this.quattroPublisherId = quattroPublisherId;
	}

	public String getCampaignIdForSmaato() {
		return campaignIdForSmaato;
	}

	public void setCampaignIdForSmaato(String campaignIdForSmaato) {
		this.campaignIdForSmaato = campaignIdForSmaato;
	}

	public String getCampaignIdForMobiclix() {
		return campaignIdForMobiclix;
	}

	public void setCampaignIdForMobiclix(String campaignIdForMobiclix) {
		this.campaignIdForMobiclix = campaignIdForMobiclix;
	}

	public String getCampaignIDForQuattro() {
		return campaignIDForQuattro;
	}

	public void setCampaignIDForQuattro(String campaignIDForQuattro) {
		this.campaignIDForQuattro = campaignIDForQuattro;
	}

	public String getCampaignIDForTapjoyAds() {
		return campaignIDForTapjoyAds;
	}

	public void setCampaignIDForTapjoyAds(String campaignIDForTapjoyAds) {
		this.campaignIDForTapjoyAds = campaignIDForTapjoyAds;
	}
	
	/**
	 * Clears only the static field. Callers that already hold the old object keep using it, and
	 * the next getTJCAdConfigInstance call builds a new one with defaults.
	 */
	public static void releaseTJCAdConfigInstance()
	{
		adConfig = null;
		TapjoyLog.i("TapjoyAds", "Cleaning adConfig.");
	}
	
}
