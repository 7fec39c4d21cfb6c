/*
 * Builds the ad object for the provider name that the shared config last resolved. It copies the
 * current network entry's ids into that config, but only non-empty ones, so an empty id keeps the
 * earlier or default value.
 */
package com.tapjoy.common.utility.ads;

import android.content.Context;

import com.tapjoy.ads.Ads;
import com.tapjoy.ads.QuattroAds;
import com.tapjoy.ads.SmaatoAds;
import com.tapjoy.ads.TJCAds;
import com.tapjoy.common.bean.ads.AdNetworkClass;

public class TJCAdUtility 
{
	/**
	 * The ad object is constructed before the entry's ids are written into adConfig, and the same
	 * config object is passed to the constructors.
	 */
	public static Ads getTapjoyAd(TJCAdConfig adConfig, Context context)
	{
		Ads tjcAd = null;

		String currentAdProvider = adConfig.getAdProviderName();
		AdNetworkClass obj = adConfig.fetchCurrentNetworkProvider();
		
		if(currentAdProvider.equals("tapjoyads")) {
			tjcAd = new TJCAds(adConfig, context);
			if(obj.getAdCampaignId() != null && obj.getAdCampaignId().length() > 0)
			{
				adConfig.setCampaignIDForTapjoyAds(obj.getAdCampaignId());
			}
		}
		else if (currentAdProvider.equals("smaato")){
			tjcAd = new SmaatoAds(adConfig);
			// For this provider, GameID1 becomes the adspace and GameID2 the publisher id. The
			// quattro branch uses the opposite order: GameID1 is the publisher id and GameID2 the
			// site id.
			if(obj.getAdNetworkGameID1() != null && obj.getAdNetworkGameID1().length() > 0)
			{
				adConfig.setSmaatoAdspace(obj.getAdNetworkGameID1());
			}
			if(obj.getAdNetworkGameID2() != null && obj.getAdNetworkGameID2().length() > 0)
			{
				adConfig.setSmaatoPublisherId(obj.getAdNetworkGameID2());
			}
			if(obj.getAdCampaignId() != null && obj.getAdCampaignId().length() > 0)
			{
				adConfig.setCampaignIdForSmaato(obj.getAdCampaignId());
			}
		}
		else if (currentAdProvider.equals("quattro")){
			tjcAd = new QuattroAds(adConfig);
			if(obj.getAdNetworkGameID1() != null && obj.getAdNetworkGameID1().length() > 0)
			{
				adConfig.setQuattroPublisherId(obj.getAdNetworkGameID1());
			}
			if(obj.getAdNetworkGameID2() != null && obj.getAdNetworkGameID2().length() > 0)
			{
				adConfig.setQuattroSiteId(obj.getAdNetworkGameID2());
			}
			if(obj.getAdCampaignId() != null && obj.getAdCampaignId().length() > 0)
			{
				adConfig.setCampaignIDForQuattro(obj.getAdCampaignId());
			}
		}
		else if (currentAdProvider.equals("noAd")) {
			tjcAd = null;
		}
		return tjcAd;
	}
}
