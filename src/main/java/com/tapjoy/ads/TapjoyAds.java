/*
 * Keeps one shared instance that, when created, fetches the ad-network order in the background and
 * then hands out ad views. The background task requests the order from the web service and stores
 * the network list and order data in the ad config. It also caches the raw response in a private
 * file, and falls back to that file when the request fails or returns too little. Until that
 * information is ready, ad views wait as pending requests, and the task's completion handler then
 * sets their rotation interval and fetches them. preloadAds queues views that showAdBox later
 * takes oldest first.
 */
package com.tapjoy.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.tapjoy.ads.handlers.GetAdOrderHandler;
import com.tapjoy.common.bean.ads.AdOrderData;
import com.tapjoy.common.error.TJCException;
import com.tapjoy.common.utility.TJCConfig;
import com.tapjoy.common.utility.TJCWebServiceConnection;
import com.tapjoy.common.utility.TapjoyLog;
import com.tapjoy.common.utility.ads.TJCAdConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class TapjoyAds {
	
	/**
	 * Created lazily by getTapjoyAdsInstance and cleared in finalize.
	 */
	private static TapjoyAds tapjoyAdsInstance = null;
	private TJCConfig config = null;
	private TJCAdConfig adConfig = null;
	private Context ctx = null;
	/**
	 * Rotation period in seconds, parsed from the ad order; ad views get it times 1000, so 30
	 * becomes 30000 ms, and 0 means rotation is off.
	 */
	private int adRotationDuration = 0;
	/**
	 * Views created by preloadAds and taken oldest first by showAdBox.
	 */
	private List fetchedAdsList = new ArrayList();
	/**
	 * Set once network info has been stored in adConfig from the web service or the cache; it
	 * decides whether ad views fetch now or wait in pendingAdRequestList.
	 */
	private boolean networkInfoRetrived = false;
	/**
	 * PendingAds entries for views created before network info arrived; onPostExecute fetches
	 * them, and nothing here removes entries.
	 */
	private ArrayList pendingAdRequestList = new ArrayList();
	
	/**
	 * Private so instances come only from getTapjoyAdsInstance; it starts the ad-order fetch right
	 * away, so network info is not yet available when the constructor returns.
	 */
	private TapjoyAds(Context context) {
		this.ctx = context;
		
		if(this.config == null) {
			config = TJCConfig.getTJCConfigInstance(this.ctx);
		}
		
		if(this.adConfig == null) {
			adConfig = TJCAdConfig.getTJCAdConfigInstance();
		}
		
		this.getAdOrder(context);	
		TapjoyLog.i("TapjoyAds", "TapjoyAds instace created successfully.");
	}
	
	/**
	 * After the first call the existing instance is returned and the context argument is ignored.
	 */
	public static TapjoyAds getTapjoyAdsInstance(Context context) {
		if(tapjoyAdsInstance == null) {
			tapjoyAdsInstance = new TapjoyAds(context);
		}
		return tapjoyAdsInstance;
	}
	
	/**
	 * Results arrive asynchronously in adConfig, adRotationDuration and networkInfoRetrived.
	 */
	private void getAdOrder(Context context) {
		ctx = context;
		if(this.config == null) {
			this.config = TJCConfig.getTJCConfigInstance(context);
		}
		
		new AdOrderTask().execute();
	}
	
	/**
	 * doInBackground runs off the UI thread and writes the shared fields; onPostExecute runs after
	 * it on the UI thread and serves the pending requests.
	 */
	public class AdOrderTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... arg0) {
    		if(config != null) {
    			try {
    				String parameters = config.getParameters();
    				// Location is always sent as zero with HasLocation=0.
    				parameters = parameters + "&Latitude=0.0&Longitude=0.0&HasLocation=0";
					InputStream is = TJCWebServiceConnection.connect(ctx, config.getTapjoyWebServiceURL(), "/GetAdOrder?", parameters);
					if(is != null) {
						List lst = GetAdOrderHandler.buildResponse(is);
						// The parsed list needs at least two items, the network list at index 0
						// and the AdOrderData at index 1; a shorter list is treated like a failure
						// and the cached file is used instead.
						if(lst != null && lst.size() > 1) {
							//Save networks information at device.
							saveNetworksInfo();
							
							if(adConfig == null) {
								TapjoyLog.i("TapjoyAds2", "adConfig null");
								adConfig = TJCAdConfig.getTJCAdConfigInstance();
							}
							adConfig.setNetworkArrayList((List)lst.get(0));
							AdOrderData obj = (AdOrderData)lst.get(1);
							adConfig.setAdOrderData(obj);
							networkInfoRetrived = true;
							
							if(obj != null) {
								String durationStr = obj.getRotationTime();
								if(durationStr != null && !durationStr.trim().equals("")) {
									try {
										// A rotation time of "30" gives 30; a non-numeric value
										// such as "abc" throws and falls back to 0, as does a
										// blank or missing value.
										adRotationDuration = Integer.parseInt(durationStr);
										if(adRotationDuration == 0) {
											TapjoyLog.i("TapjoyAds", "Ad rotation is disable ("+adRotationDuration+")");
										} else {
											TapjoyLog.i("TapjoyAds", "Ad rotation is enable ("+adRotationDuration+")");
										}
									} catch(NumberFormatException e) {
										adRotationDuration = 0;
										TapjoyLog.i("TapjoyAds", "Ad rotation is disable ("+adRotationDuration+")");
									}
								} else {
									adRotationDuration = 0;
									TapjoyLog.i("TapjoyAds", "Ad rotation is disable ["+adRotationDuration+"]");
								}
							}
						} else {
							// Every failure path ends in loadNetworksInfo, which reads the last
							// response saved to getAdOrder.xml.
							loadNetworksInfo();
						}
					} else {
						loadNetworksInfo();
					}
				} catch (TJCException e) {
					TapjoyLog.e("TapjoyAds", "Fail to get ad networks information.");
					loadNetworksInfo();
				}

    		} else {
    			loadNetworksInfo();
    		}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(final Object result) {
	    	// If neither the service nor the cache produced network info, the pending requests
	    	// stay queued and nothing is fetched.
	    	if(networkInfoRetrived) {
	    		for(int i = 0; i < pendingAdRequestList.size(); ++i) {
	    			PendingAds obj = (PendingAds) pendingAdRequestList.get(i);
	    			TapjoyAdView ad = obj.getAdView();
	    			// The interval is set here because queued views were built with the rotation
	    			// value known at that time, which is 0 before the order is parsed.
	    			ad.setIntervalInMilliSecs(adRotationDuration*1000);
	    			if(obj != null && ad != null) {
	    				obj.fetchPendingAd();
	    			}
	    		}
	    	}
	    }
	}
	
	public void preloadAds(Context ctx, int eventId) {
		// Built with the current rotation value, which is 0 until the ad order has been parsed.
		TapjoyAdView adView = new TapjoyAdView(ctx, adConfig, adRotationDuration*1000);
		if(networkInfoRetrived) {
			adView.fetchAd(eventId);
		} else {
			// Queued without context, listener or event id; showAdBox fills those in when it
			// claims this view.
			PendingAds obj = new PendingAds(adView);
			pendingAdRequestList.add(obj);
		 }
		if(fetchedAdsList == null) {
			fetchedAdsList = new ArrayList();
		}
		fetchedAdsList.add(adView);
		TapjoyLog.i("TapjoyAds", "Hey, we are showing an ad soon.");
	}
	
	public RelativeLayout showAdBox(Context ctx, TapjoyCustomAdListener callback, int eventId) {
		TapjoyAdView adView = null;
		// Takes the oldest preloaded view, so each preloadAds call is matched by one later
		// showAdBox call.
		if(fetchedAdsList != null && fetchedAdsList.size() > 0) {
			adView = (TapjoyAdView)fetchedAdsList.get(0);
			fetchedAdsList.remove(adView);
			if(networkInfoRetrived) {
				adView.getAd(ctx, callback, eventId);
			} else {
				// The preloaded view is still pending, so the display parameters are stored on its
				// PendingAds entry and the view is returned for onPostExecute to fetch later.
				for(int i = 0; i < pendingAdRequestList.size(); ++i) {
					PendingAds obj = (PendingAds) pendingAdRequestList.get(i);
					TapjoyAdView ad = obj.getAdView();
					if(ad != null && ad == adView) {
						obj.setContext(ctx);
						obj.setCustomAdListener(callback);
						obj.setEventId(eventId);
						return adView;
					}
				}
			}
		} else {
			TapjoyLog.i("TapjoyAds", "Fetching ads without preloadAds.");
			// With no preloaded view, a new one is made and either fetched at once or queued
			// together with its display parameters.
			adView = new TapjoyAdView(ctx, adConfig, adRotationDuration*1000);
			if(networkInfoRetrived) {
				adView.getAd(ctx, callback, eventId);
			} else {
				PendingAds obj = new PendingAds(adView, ctx, callback, eventId);
				pendingAdRequestList.add(obj);
			}
		}
		return adView;
	}
	
	/**
	 * Sends a second GetAdOrder request with the same parameters and copies the raw response bytes
	 * into the app-private file getAdOrder.xml, overwriting any earlier copy; failures are only
	 * logged.
	 */
	private void saveNetworksInfo() {
		
		try {
			String parameters = config.getParameters();
			parameters = parameters + "&Latitude=0.0&Longitude=0.0&HasLocation=0";
			FileOutputStream fos = null;
			InputStream is = TJCWebServiceConnection.connect(ctx, config.getTapjoyWebServiceURL(), "/GetAdOrder?", parameters);
			if(is != null) {
				try {
					fos = ctx.openFileOutput("getAdOrder.xml", Context.MODE_PRIVATE);
					byte[] buf = new byte[1024];
					int n;
					// read returns -1 at end of stream, and each chunk of up to 1024 bytes is
					// written as it is read.
					while ((n = is.read(buf, 0, buf.length)) > -1) {
						fos.write(buf, 0, n);
					}
					fos.close();
					TapjoyLog.i("TapjoyAds", "Ads network information saved successfully at device.");
				} catch (FileNotFoundException e) {
					TapjoyLog.i("TapjoyAds", "Network information retrieved but fail to save ads network information at device");
				} catch (IOException e) {
					TapjoyLog.i("TapjoyAds", "Fail to save ads network information at device.");
				}
			}
		} catch (TJCException e) {
			TapjoyLog.i("TapjoyAds", "Fail to save ads network information at device.");
		}
	}
	
	/**
	 * Parses the cached file the same way as a live response and fills adConfig,
	 * networkInfoRetrived and adRotationDuration; if the file is missing, networkInfoRetrived
	 * stays false.
	 */
	private void loadNetworksInfo() {
		TapjoyLog.i("TapjoyAds", "Loading networks information from cache.");
		try {
			FileInputStream fis = ctx.openFileInput("getAdOrder.xml");
			if(fis != null) {
				List lst = GetAdOrderHandler.buildResponse(fis);
				if(lst != null && lst.size() > 1) {
					if(adConfig == null) {
						TapjoyLog.i("TapjoyAds2", "adConfig null");
						adConfig = TJCAdConfig.getTJCAdConfigInstance();
					}
					adConfig.setNetworkArrayList((List)lst.get(0));
					AdOrderData obj = (AdOrderData)lst.get(1);
					adConfig.setAdOrderData(obj);
					networkInfoRetrived = true;
					
					if(obj != null) {
						String durationStr = obj.getRotationTime();
						if(durationStr != null && !durationStr.trim().equals("")) {
							try {
								adRotationDuration = Integer.parseInt(durationStr);
								if(adRotationDuration == 0) {
									TapjoyLog.i("TapjoyAds", "Ad rotation is disable ["+adRotationDuration+"]");
								} else {
									TapjoyLog.i("TapjoyAds", "Ad rotation is enable ["+adRotationDuration+"]");
								}
							} catch(NumberFormatException e) {
								adRotationDuration = 0;
								TapjoyLog.i("TapjoyAds", "Ad rotation is disable ("+adRotationDuration+")");
							}
						} else {
							adRotationDuration = 0;
							TapjoyLog.i("TapjoyAds", "Ad rotation is disable ["+adRotationDuration+"]");
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			TapjoyLog.i("TapjoyAds", "Networks information cache is empty.");
		}
	}
	
    /**
     * Releases the shared ad config and clears the static instance, so a later
     * getTapjoyAdsInstance call builds a new one.
     */
    @Override
    public void finalize ()
    {
    	TJCAdConfig.releaseTJCAdConfigInstance();
        adConfig = null;
        tapjoyAdsInstance = null;
    }
}
