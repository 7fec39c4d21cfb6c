package com.tapjoy.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qwapi.adclient.android.view.QWAdView;
import com.tapjoy.ads.handlers.GetAdOrderHandler;
import com.tapjoy.common.bean.ads.Ad;
import com.tapjoy.common.bean.ads.AdNetworkClass;
import com.tapjoy.common.bean.ads.AdOrderData;
import com.tapjoy.common.bean.ads.CustomAdEvent;
import com.tapjoy.common.bean.ads.TapjoyView;
import com.tapjoy.common.error.TJCException;
import com.tapjoy.common.utility.TJCConfig;
import com.tapjoy.common.utility.TJCUtility;
import com.tapjoy.common.utility.TJCWebServiceConnection;
import com.tapjoy.common.utility.TapjoyLog;
import com.tapjoy.common.utility.ads.TJCAdConfig;
import com.tapjoy.common.utility.ads.TJCAdUtility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * This class is used for managing ad view comes from different ad providers like Quattro, Smaato,
 * and Tapjoy's ad. Using this class we can set how much time applications needs to be use and show 
 * ad in between. developer can also use custom ad. For this Mobile Tapjoy provide an interface,
 * name TapjoyCustomAdListener. 
 */
public class TapjoyAdView extends RelativeLayout {

	/** Holds the tapjoy configuration object.*/
    private TJCConfig config = null;

    /** Tapjoy ad configuration object.*/
    private TJCAdConfig adConfig = null;

    /** View to show the ads from different network sponsers.*/
    private View view  = null;

    /** Initializing the container of the view in which this ad view can be added.*/
    private ViewGroup container = null;
    
    /** Object which represents the response from the ad server which will be added in the view 
     * for the application to show the ads to the end user.*/
    private Object response = null;
    
    /** Handler object.*/
    private Handler handler = new Handler();
    
    /** Context object.*/
    private Context context = null;

    /** Time interval for knowing when to fetch ad and update the view */
    private int intervalInMilliSecs = 0;
    
    /** Another handler object.*/
    private Handler mHandler = new Handler();
    
    /** Ad rotation time object to manage when to fetch new ad as per the interval set at the server end.*/
    private AdRotationTask rotationTimeTask = null;
    
    /** Custom ad listner object declared as TapjoyCustomAdListener to know when to show any custom ad
     * from the application developer.*/
    private TapjoyCustomAdListener customAdListener = null;
    
    /** Task object to handle when the custom ad display ends.*/
    private CustomAdEndTask customAdEndTask = null;
    
    /** 
     * Task object to handle that when to start any ad to be shown to the end user in between.
     */
    private CustomAdStartTask customAdStartTask = null;
    
    /**
     * Object of the custom ad initialization task class.
     */
    private CustomAdInitTask customAdInitTask = null;
    
    /**
     * Object of the task class to decide for the animation of switching ad after particular interval.
     */
    private  AnimationTask animationTask = null;
    
    /**
     * A flag to know that any time is network is custom ad network.
     */
    private boolean isCustomAd = false;
    
    /**
     * Network information object.
     */
    private AdNetworkClass customAdNetworkInfo = null;
    
    /**
     * Time in seconds for which a custom ad is shown.
     */
    private int showCustomAdForTime = 40;
    
    /**
     *  A flag used in mobile application to know that whether visibility of adview is for application.
     */
    private boolean refreshAdAtVisibility = false;
    
    /**
     * Flag to check that whether show ad method is called or not.
     */
    private boolean isShowAdCalled = false;
    
    /**
     * Flag to know that load method called previously
     */
    private boolean preLoadCalled = false;

    /**
     * Flag to know whether the custom ad has already been shown for this view.
     */
    private boolean customAdShown = false;
    
    /**
     * Event id which corresponds to the full screen.
     */
    private int eventId;
    
    /**
     * Constructor to set the particular view for showing the ads to the application.
     * @param ct - context object.
     * @param adConfig - tapjoy adconfig object.
     * @param adRotationTime - ad interval.
     */
    public TapjoyAdView(Context ct,TJCAdConfig adConfig,int adRotationTime) {
    	super(ct);
    	this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	this.setGravity(Gravity.CENTER);
    	// The empty TextView gives the layout a child at index 0 before any ad arrives, since
    	// AdRotationTask refreshes only when a first child exists and is shown.
    	TextView tv = new TextView(ct);
    	this.addView(tv);
    	// Tasks work on container, which is always this view.
    	container = this;
    	context = ct;
    	if (config == null) {
    		config = TJCConfig.getTJCConfigInstance(context);
    	}
    	this.adConfig = adConfig;
    	// The rotation value is stored as given; the network-order task later replaces it with the
    	// server value in milliseconds.
    	intervalInMilliSecs = adRotationTime; 
    }
    
    /**
     * @return the intervalInMilliSecs
     */
    public int getIntervalInMilliSecs() {
    	return intervalInMilliSecs;
    }


    /**
     * @param intervalInMilliSecs the intervalInMilliSecs to set
     */
    public void setIntervalInMilliSecs(int intervalInMilliSecs) {
    	this.intervalInMilliSecs = intervalInMilliSecs;
    }
    /**
     * Thread method to preload the ad before showing it to the end user.
     * @param eventIdParam - event id which corresponds to the full screen.
     */
    public void fetchAd(int eventIdParam) {
    	preLoadCalled = true;
    	this.eventId=eventIdParam;
    	Thread thread = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		// Prepares a Looper on this worker thread so that code run here which constructs a
        		// Handler does not throw.
        		Looper.prepare();
        		int counter = 0;
        		if(adConfig == null ){
        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
        		}
        		adConfig.resetNetworkIndex();
	        	while(adConfig.nextNetwork(eventId)) {
	        		counter++;
	        		AdNetworkClass adNetwork = adConfig.fetchCurrentNetworkProvider();
	        		// During a preload a custom ad is only recorded and the loop stops; showing it
	        		// is left to downloadAd, which checks isCustomAd. customAdShown is cleared so
	        		// the new custom ad counts as not yet shown.
	        		if(adNetwork.isCustomAd()) {
	        			isCustomAd = true;
	        			customAdShown = false;
	        			customAdNetworkInfo  = adNetwork;
	        			break;
	        		}
	        		isCustomAd = false;
	        		customAdNetworkInfo = null;
	        		if(adConfig == null ){
	        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
	        		}
	        		final Ads adForUpdate;
	        		// A null ad means this network gives no ad object here, and the loop moves on
	        		// to the next network.
	        		Ads ad = TJCAdUtility.getTapjoyAd(adConfig, context);
	        		if(ad == null) {
	        			continue;
	        		}
	        		response = null;
        			if(ad instanceof QuattroAds) {
        				// The Quattro request completes asynchronously, so the result is checked
        				// by waitFor3rdPartyAdsResponse. That method may clear response on
        				// timeout, and ad is then nulled too.
        				response = ad.fetchAd(context);
        				waitFor3rdPartyAdsResponse(ad);
        				if(response == null) {
        					ad = null;
        				}	
        			} else {
        				response = ad.fetchAd(context);
        			}
	        		adForUpdate = ad;
	        		if(response != null) {
	        			// updateAd changes child views, so it is posted to handler, which belongs
	        			// to the thread that built this view, rather than run on the worker
	        			// thread.
	        			handler.post(new Runnable(){
	        				@Override
	        				public void run(){
	        					updateAd(adForUpdate);
	        				}
	        			});
	        			break;
	        		}
	        	}
	        	if(adConfig == null){
	        		adConfig = TJCAdConfig.getTJCAdConfigInstance();
	        	}
	        	// With no network list yet, the AsyncTask fetches one from the server or the
	        	// cache, and its onPostExecute then calls refreshAd.
	        	if(adConfig.getNetworkArrayList() == null || adConfig.getNetworkArrayList().size() == 0){
	        		if(config == null){
		        		config = TJCConfig.getTJCConfigInstance(context);
		        	}
					new TapjoyAdViiewNetworkTask().execute();
	        	}
	        	if(adConfig != null && adConfig.getNetworkArrayList() != null)
	        	{	
		        	// counter equals the list size whenever the loop reached the last network; only
		        	// when the walk went past it, with no network giving an ad, is a retry posted
		        	// after 5000 ms.
		        	if(counter == adConfig.getNetworkArrayList().size() && adConfig.fetchCurrentNetworkProvider() == null){
		        		TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down but Tapjoy Add try to reattempt after 10 sec.");
		        		if(rotationTimeTask == null) {
		        			rotationTimeTask = new AdRotationTask();
		        		}
		        		// Removing before posting keeps at most one pending AdRotationTask on
		        		// mHandler.
		        		mHandler.removeCallbacks(rotationTimeTask);	        		
		        		mHandler.postDelayed(rotationTimeTask, 5000); 
		        	}
	        	}
	        	else{
        			TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down or no network available due to internet but Tapjoy Add try to reattempt after 10 sec.");
	        		if(rotationTimeTask == null) {
	        			rotationTimeTask = new AdRotationTask();
	        		}
	        		mHandler.removeCallbacks(rotationTimeTask);	        		
	        		mHandler.postDelayed(rotationTimeTask, 5000);
	        	}
        	}
        });
        thread.start();
    }
    
    /***
     * This method is used to wait for the response from the 3rd party ads.
     * @param ad
     */
    private void waitFor3rdPartyAdsResponse(Ads ad) {
		if(ad instanceof QuattroAds) {
			QuattroAds quattroAd = (QuattroAds)ad;
			int counter = 0;
			// Polls every 100 ms for at most 150 rounds, so the wait is bounded at about 15
			// seconds. A response of -1 means still pending and anything above 0 is success. A
			// value of 0 or below after the wait clears response, so the caller treats the network
			// as failed.
			while(quattroAd.getResponse() == -1 && counter <150) {
				counter++;
				try {
					Thread.sleep(100);
					if(quattroAd.getResponse() > -1) {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			
			}
			if(quattroAd.getResponse() <= 0) {
				response = null;
				TapjoyLog.e("TapjoyAds", "Time out. Fail to get Quattro ads.");
			}
		}
	}

	/**
     * Method to start download banner ad from the sponser networks.
     */
    public void downloadAd() {
    	if(!preLoadCalled){
	        Thread thread = new Thread(new Runnable() {
	        	@Override
	        	public void run() {
	        		Looper.prepare();
	        		int counter = 0;
	        		if(adConfig == null ){
	        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
	        		}
	        		adConfig.resetNetworkIndex();
	        		while(adConfig.nextNetwork(eventId)) {
	        			counter++;
	        			AdNetworkClass adNetwork = adConfig.fetchCurrentNetworkProvider();
	        			if(adNetwork.isCustomAd()) {
	        				isCustomAd = true;
	        				if(customAdListener != null) {
	        					customAdNetworkInfo  = adNetwork;
	        					if(customAdInitTask == null) {
	        						customAdInitTask = new CustomAdInitTask();
	        					}
	        					mHandler.removeCallbacks(customAdInitTask);
	        					mHandler.postDelayed(customAdInitTask, 500);
	        					TapjoyLog.i("TapjoyAds","Custom Ad called.");	
	        				} else {
	        					TapjoyLog.i("TapjoyAds","Custom Ad listner is null.");				
	        				}
	        				break;
	        			}
	        			isCustomAd = false;
	        			customAdNetworkInfo = null;
	        			if(adConfig == null ){
	        				adConfig = TJCAdConfig.getTJCAdConfigInstance();
	        			}
	        			final Ads adForUpdate;
	        			Ads ad = TJCAdUtility.getTapjoyAd(adConfig,context);
	        			if(ad == null) {
	        				continue;
	        			}
	        			response = null;
	        			if(ad instanceof QuattroAds) {
	        				response = ad.fetchAd(context);
	        				waitFor3rdPartyAdsResponse(ad);
	        				if(response == null) {
	        					ad = null;
	        				}	
	        			} else {
	        				response = ad.fetchAd(context);
	        			}
	        			adForUpdate = ad;
	        			if(response != null) {
	        				handler.post(new Runnable(){
	        					@Override
	        					public void run(){
	        						updateAd(adForUpdate);
	        					}
	        				});
	        				break;
	        			}
	        		}
	        		if(adConfig == null){
	        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
	        		}
	        		if(adConfig.getNetworkArrayList() == null || adConfig.getNetworkArrayList().size() == 0){
	        			if(config == null){
			        		config = TJCConfig.getTJCConfigInstance(context);
			        	}
	        			new TapjoyAdViiewNetworkTask().execute();
	        		}
	        		if(adConfig != null && adConfig.getNetworkArrayList() != null)
	        		{	
	        			if(counter == adConfig.getNetworkArrayList().size() && adConfig.fetchCurrentNetworkProvider() == null){
	        				TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down but Tapjoy Add try to reattempt after 10 sec.");
	        				if(rotationTimeTask == null) {
	        					rotationTimeTask = new AdRotationTask();
	        				}
	        				mHandler.removeCallbacks(rotationTimeTask);	        		
	        				mHandler.postDelayed(rotationTimeTask, 5000); 
	        			}
	        		}
	        		else{
	        			TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down or no network available due to internet but Tapjoy Add try to reattempt after 10 sec.");
	            		if(rotationTimeTask == null) {
	            			rotationTimeTask = new AdRotationTask();
	            		}
	            		mHandler.removeCallbacks(rotationTimeTask);	        		
	            		mHandler.postDelayed(rotationTimeTask, 5000);
	        		}
	        	}
	        });
	        thread.start();
    	} else {
    		// After a preload, fetchAd has already posted updateAd for a network ad, and updateAd
    		// skips scheduling rotation while preLoadCalled is set. So this branch either shows
    		// the recorded custom ad or starts the rotation.
    		if(isCustomAd) {
    			customAdShown = true;
    			if(customAdListener != null) {
    				if(customAdInitTask == null) {
						customAdInitTask = new CustomAdInitTask();
					}
					mHandler.removeCallbacks(customAdInitTask);
					mHandler.postDelayed(customAdInitTask, 500);		
    			} else {
    				TapjoyLog.i("TapjoyAds","Custom Ad listner is null.");				
    			}
    		}else {
    			if(intervalInMilliSecs > 0) {	
    				if(rotationTimeTask == null) {
    					rotationTimeTask = new AdRotationTask();
    				}
    				mHandler.removeCallbacks(rotationTimeTask);	        		
    				mHandler.postDelayed(rotationTimeTask, intervalInMilliSecs); 
    			}
    		}
    	}
    }

    /**
     * This method is used to update the ad display with received data from the given network.
     * @param ad - ads object.
     */
    public void updateAd(Ads ad) {
    	// Stays empty when the response type or ad type is not one of those listed, and the
    	// AdShown call is then still made with an empty CampaignID.
    	String campaignId = "";
    	if(response instanceof Ad) {
    		if(ad instanceof TJCAds) {
    			campaignId = adConfig.getCampaignIDForTapjoyAds();
    		} else if(ad instanceof SmaatoAds) {
    			campaignId = adConfig.getCampaignIdForSmaato();
    		} else if(ad instanceof QuattroAds) {
    			campaignId = adConfig.getCampaignIDForQuattro();
    		}
    		Ad fetchedAd  = (Ad)response;
    		Drawable d = fetchedAd.getDrawable();
			TapjoyView v = new TapjoyView(context);
			v.setAdParams(d, fetchedAd.getLinkURL(), fetchedAd.getOpenIn());
			view = v;
		} else if(response instanceof QWAdView) {
			view = (QWAdView)response;
			campaignId = adConfig.getCampaignIDForQuattro();
		}
    	final String shownCampaignId = campaignId;
    	// The AdShown report is a network request, so it is made on a thread of its own rather
    	// than on the UI thread this runs on.
    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			try {
    				if(config == null) {
    					TapjoyLog.i("TapjoyAds3", "config null");
    					config = TJCConfig.getTJCConfigInstance(context);
    				}
    				// A failed AdShown report is logged only; the ad is still displayed.
    				TJCWebServiceConnection.connect(context, config.getTapjoyWebServiceURL(), "/AdShown?", config.getParameters() + "&CampaignID=" + shownCampaignId);
    			} catch (TJCException e) {
    				TapjoyLog.e("TapjoyAds", "AdShow : Fail to connect.");
    				e.printStackTrace();
    			}
    		}
    	}).start();
    	this.removeAllViews();
    	// If view is null the layout ends with no child, and AdRotationTask will then not refresh.
    	if(view != null) {
    		this.addView(view);
    	}
    	// When a preload is active the rotation is started by downloadAd instead, so it is not
    	// scheduled twice.
    	if(!preLoadCalled) {
    		if(intervalInMilliSecs > 0) {
    			if(rotationTimeTask == null) {
    				rotationTimeTask = new AdRotationTask();
    			}
    			mHandler.removeCallbacks(rotationTimeTask);	        		
    			mHandler.postDelayed(rotationTimeTask, intervalInMilliSecs); 
    		}
    	}
    }
    
    /**
     * This method is used for getting the ad from different networks to show the ad to the end user.
     *  @param ctx - context object.
     *  @param custAdListener - TapjoyCustomAdListener object.
     *  @param eventId - event id which corresponds to the full screen.
     */
    public void getAd(Context ctx, TapjoyCustomAdListener custAdListener, int eventId) {
    	// After a preload, the context already used by fetchAd is kept.
    	if(!preLoadCalled){
    		context = ctx;	
    	}
    	customAdListener = custAdListener;
    	this.eventId=eventId;
    	downloadAd();
    	// Set after downloadAd, this flag gates refreshAd, so rotation and visibility refreshes do
    	// nothing until getAd has been called once.
    	isShowAdCalled = true;
    }
    
    /**
     * This method is used for refreshing the ad.
     */
    public void refreshAd() {
  	   // A refresh needs a positive rotation interval and a prior getAd; otherwise nothing is
  	   // fetched.
  	   if(intervalInMilliSecs > 0 && isShowAdCalled) {
  		   Thread thread = new Thread(new Runnable() {
  	        	@Override
  	        	public void run() {
  	        		Looper.prepare();
  	        		int counter = 0;
  	        		if(adConfig == null ){
  	        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
  	        		}
  	        		adConfig.resetNetworkIndex();
  		        	while(adConfig.nextNetwork(eventId)) {
  		        		counter++;
  		        		AdNetworkClass adNetwork = adConfig.fetchCurrentNetworkProvider();
  		        		if(adNetwork.isCustomAd()) {
  		        			isCustomAd = true;
  		        			// A custom ad takes the slot, so the pending rotation is cancelled.
  		        			// Rotation resumes from CustomAdEndTask after the custom ad's time
  		        			// ends.
  		        			mHandler.removeCallbacks(rotationTimeTask);	        		
  		        			if(customAdListener != null) {
  		        				customAdNetworkInfo  = adNetwork;
  		        				if(customAdInitTask == null) {
  		        					customAdInitTask = new CustomAdInitTask();
  		        				}
  		        				mHandler.removeCallbacks(customAdInitTask);
  		        				mHandler.postDelayed(customAdInitTask, 0);
  		        				TapjoyLog.i("TapjoyAds","Custom Ad called.");	
  		        			} else {
  		        				TapjoyLog.i("TapjoyAds","Custom Ad listner is null.");				
  		        			}
  		        			break;
  		        		}
  		        		isCustomAd = false;
  		        		customAdNetworkInfo = null;
  		        		if(adConfig == null ){
  		        			adConfig = TJCAdConfig.getTJCAdConfigInstance();
  		        		}
  		        		final Ads adForUpdate;
  		        		Ads ad = TJCAdUtility.getTapjoyAd(adConfig, context);
  		        		if(ad == null) {
  		        			continue;
  		        		}
  		        		response = null;
  	        			if(ad instanceof QuattroAds) {
  	        				response = ad.fetchAd(context);
  	        				waitFor3rdPartyAdsResponse(ad);
  	        				if(response == null) {
  	        					ad = null;
  	        				}	
  	        			} else {
  	        				response = ad.fetchAd(context);
  	        			}
  		        		adForUpdate = ad;
  		        		if(response != null) {
  		        			handler.post(new Runnable(){
  		        				@Override
  		        				public void run(){
  		        					updateAdForRefresh(adForUpdate);
  		        				}
  		        			});
  		        			break;
  		        		}
  		        	}
  		        	if(adConfig == null) {
  		        		adConfig = TJCAdConfig.getTJCAdConfigInstance();
  		        	}
  		        	if(adConfig.getNetworkArrayList() == null || adConfig.getNetworkArrayList().size() == 0){
  		        		if(config == null){
  			        		config = TJCConfig.getTJCConfigInstance(context);
  			        	}
  						new TapjoyAdViiewNetworkTask().execute();
  		        	}
  		        	if(adConfig != null && adConfig.getNetworkArrayList() != null)
  		        	{	
  			        	if(counter == adConfig.getNetworkArrayList().size() && adConfig.fetchCurrentNetworkProvider() == null){
  			        		TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down but Tapjoy Add try to reattempt after 10 sec.");
  			        		if(rotationTimeTask == null) {
  			        			rotationTimeTask = new AdRotationTask();
  			        		}
  			        		mHandler.removeCallbacks(rotationTimeTask);	        		
  			        		mHandler.postDelayed(rotationTimeTask, 5000); 
  			        	}
  		        	}
  		        	else{
  	        			TapjoyLog.e("TapjoyAds","All networks are failed might be the network is down or no network available due to internet but Tapjoy Add try to reattempt after 10 sec.");
  		        		if(rotationTimeTask == null) {
  		        			rotationTimeTask = new AdRotationTask();
  		        		}
  		        		mHandler.removeCallbacks(rotationTimeTask);	        		
  		        		mHandler.postDelayed(rotationTimeTask, 5000);
  		        	}
  	        	}
  	        });
  	        thread.start();
        }
    }
    
    /**
     * After receiving response from every network method to update the ad view updateAdForRefresh is used.
     * @param adForUpd - Ads object.
     */
    public void updateAdForRefresh(Ads adForUpd) {
       	if(response != null){
       		if(config == null){
        		config = TJCConfig.getTJCConfigInstance(context);
        	}
       		if(adConfig == null){
       			adConfig = TJCAdConfig.getTJCAdConfigInstance();
       		}
       		String campaignId = "";
       		if(response instanceof Ad) {
       			if(adForUpd instanceof TJCAds) {
       				campaignId  = adConfig.getCampaignIDForTapjoyAds();
       			} else if(adForUpd instanceof SmaatoAds) {
       				campaignId = adConfig.getCampaignIdForSmaato();
       			} else if(adForUpd instanceof QuattroAds) {
       				campaignId = adConfig.getCampaignIDForQuattro();
       			}
       			Ad fetchedAd  = (Ad)response;
       			Drawable d = fetchedAd.getDrawable();
       			TapjoyView v = new TapjoyView(context);
       			v.setAdParams(d, fetchedAd.getLinkURL(), fetchedAd.getOpenIn());
       			view = v;
       		} else if(response instanceof QWAdView) {
       			view = (QWAdView)response;
       			campaignId = adConfig.getCampaignIDForQuattro();
       		}
       		final String shownCampaignId = campaignId;
       		// The AdShown report is made off the UI thread, as in updateAd.
       		new Thread(new Runnable() {
       			@Override
       			public void run() {
       				try {
       					TJCWebServiceConnection.connect(context, config.getTapjoyWebServiceURL(), "/AdShown?", config.getParameters() + "&CampaignID=" + shownCampaignId);
       				} catch (TJCException e) {
       					TapjoyLog.e("TapjoyAds", "AdShow : Fail to connect.");
       					e.printStackTrace();
       				}
       			}
       		}).start();
        	clearAnimation();
        	Animation anim = TJCUtility.getTapjoyAdEndAnimation(1, 2000);
        	setAnimation(anim);
        	if(animationTask == null) {
      		  animationTask = new AnimationTask();
      	  	}
      	  	mHandler.removeCallbacks(animationTask);
      	  	// The ad swap waits 2500 ms so the 2000 ms end animation finishes, with 500 ms to
      	  	// spare, before AnimationTask replaces the child.
      	  	mHandler.postDelayed(animationTask, 2500);
       	}
    }
    
    /**
     * It returns the custom ad listner object.
     * @return customAd - TapjoyCustomAdListener object.
     */
    public TapjoyCustomAdListener getCustomAd() {
        return customAdListener;
    }

    /**
     * This method sets the custom ad listner object.
     * @param customAd - TapjoyCustomAdListener object.
     */
    public void setCustomAd(TapjoyCustomAdListener customAd) {
        this.customAdListener = customAd;
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onWindowVisibilityChanged(int)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility){
  	   // The first VISIBLE only arms the flag, since the initial ad comes from getAd. Later
  	   // transitions to VISIBLE refresh at once, and INVISIBLE or GONE cancel the pending
  	   // rotation.
  	   if(refreshAdAtVisibility) {
  		   if(visibility == View.VISIBLE && intervalInMilliSecs > 0) {
  			   if(rotationTimeTask != null) {
  				   mHandler.removeCallbacks(rotationTimeTask);
  			   }
  			   refreshAd();
  		   } else if(visibility == View.INVISIBLE || visibility == View.GONE) {
  			   if(rotationTimeTask != null){
  				   mHandler.removeCallbacks(rotationTimeTask);
  			   }
  		   }
  	   }
  	   if(visibility == View.VISIBLE) {
  		   refreshAdAtVisibility = true;
  	   }
  	   super.onWindowVisibilityChanged(visibility);
   }

	/**
	 * @return the preLoadCalled
	 */
	public boolean isPreLoadCalled() {
		return preLoadCalled;
	}

	/**
	 * @param preLoadCalled the preLoadCalled to set
	 */
	public void setPreLoadCalled(boolean preLoadCalled) {
		this.preLoadCalled = preLoadCalled;
	}
  	/**
	 * Save the network configuration from the server on the device for furture use
	 */
	private void saveNetworksInfo() {
		try {
			String defaultParams = config.getParameters();
			String params = "&Latitude=0.0&Longitude=0.0&HasLocation=0";

			if (config == null) {
				config = TJCConfig.getTJCConfigInstance(context);
			}
			InputStream is = TJCWebServiceConnection.connect(context, config.getTapjoyWebServiceURL(), "/GetAdOrder?", defaultParams + params);
			if(is != null) {
				try {
					// Writes the response to a private app file, which loadNetworksInfo reads back
					// when the server cannot be reached.
					FileOutputStream fileoutputstream = context.openFileOutput("getAdOrder.xml",Context.MODE_PRIVATE);
					byte[] buf=new byte[1024];
					int length;
					while ((length=is.read(buf,0,buf.length))>-1) {
					    fileoutputstream.write(buf, 0, length);
					 }
					fileoutputstream.close();
				} catch (FileNotFoundException e) {
					TapjoyLog.i("TapjoyAds", "Network information retrieved but fail to save ads network information at device in TapjoyAdView");
				} catch (IOException e) {
					TapjoyLog.i("TapjoyAds", "Fail to save ads network information at device.in TapjoyAdView");
				}
			}
		} catch (TJCException e) {
			TapjoyLog.i("TapjoyAds", "Fail to save ads network information at device in TapjoyAdView.");
		}
	}
	
	/**
	 *  Load the previous version of network configuration from the device because it is not able to obtain network
	 *  configuration now from the server.
	 */
	private void loadNetworksInfo() {
		TapjoyLog.i("TapjoyAds", "Loading networks information from cache in TapjjyAdView.");
		try {
			if(context != null) {
				FileInputStream is =  context.openFileInput("getAdOrder.xml");
				if(is != null) {	    					
					
					List lst = GetAdOrderHandler.buildResponse(is);
					if(lst != null && lst.size() > 1) {
						if(adConfig == null){
							adConfig = TJCAdConfig.getTJCAdConfigInstance();
						}
						// The parsed list holds the network list at index 0 and the AdOrderData at
						// index 1, hence the size check above 1.
						adConfig.setNetworkArrayList((List)lst.get(0));
						AdOrderData obj = (AdOrderData ) lst.get(1);
						adConfig.setAdOrderData(obj);
						if(obj != null){
							// Rotation time comes in seconds and is kept here in milliseconds, so
							// "30" becomes 30000. Empty, zero or unparseable values give 0, which
							// turns rotation off.
							String durationStr = obj.getRotationTime();
							if(durationStr == null || durationStr.trim().equals("")){
								intervalInMilliSecs = 0;
							} else {
								try{
									int adRotationDuration = Integer.parseInt(durationStr);
									if(adRotationDuration == 0){
										intervalInMilliSecs = 0;
									} else {
										intervalInMilliSecs = adRotationDuration *1000;
									}
								} catch(NumberFormatException e){
									intervalInMilliSecs = 0;
								}
							}
						}
					}	    			
				}
			}
		} catch (FileNotFoundException e) {
			TapjoyLog.i("TapjoyAds", "Networks information cache is empty in TapjoyAdView.");
		}
	}
    
	/**
	 * This class is used to obtain network configuration from the server.
	 *
	 */
	public class TapjoyAdViiewNetworkTask extends AsyncTask{
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Object doInBackground(Object... params) {
			if(config != null) {
				try {
					TapjoyLog.e("TapjoyAds", "Retriving Ad networking information from TapjoyAdView");
					String defaultParams = config.getParameters();
					String parameters = "&Latitude=0.0&Longitude=0.0&HasLocation=0";

					InputStream is = TJCWebServiceConnection.connect(context, config.getTapjoyWebServiceURL(), "/GetAdOrder?", defaultParams + parameters);

					if(is != null) {
						List lst = GetAdOrderHandler.buildResponse(is);
						if(lst != null && lst.size() > 1) {
							// The stream above was consumed by the parser, so saveNetworksInfo
							// makes its own request to store the raw response for
							// loadNetworksInfo.
							saveNetworksInfo();
							if(adConfig == null){
								adConfig = TJCAdConfig.getTJCAdConfigInstance();
							}
							adConfig.setNetworkArrayList((List)lst.get(0));
							AdOrderData obj = (AdOrderData ) lst.get(1);
							adConfig.setAdOrderData(obj);
							if(obj != null){
								String durationStr = obj.getRotationTime();
								if(durationStr == null || durationStr.trim().equals("")){
									intervalInMilliSecs = 0;
								} else {
									try{
										int adRotationDuration = Integer.parseInt(durationStr);
										if(adRotationDuration == 0){
											intervalInMilliSecs = 0;
										} else {
											intervalInMilliSecs = adRotationDuration *1000;
										}
									} catch(NumberFormatException e){
										intervalInMilliSecs = 0;
									}
								}
							}
						} else {
							// Any server failure falls back to the cached file; a missing cache
							// leaves the list unchanged.
							loadNetworksInfo();
						}	    			
					} else {
						loadNetworksInfo();
					}

				} catch (TJCException e) {
					TapjoyLog.e("TapjoyAds", "Fail to get ad networks information in TapjoyAd View.");
					loadNetworksInfo();
				}
			} else {
				loadNetworksInfo();
			}
			return null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			if(adConfig == null ) {
    			adConfig = TJCAdConfig.getTJCAdConfigInstance();
    		}
			if(adConfig.getNetworkArrayList() != null && adConfig.getNetworkArrayList().size() > 0) {
				refreshAd();
			} else {
				if(config == null) {
					config = TJCConfig.getTJCConfigInstance(context);
	        	}
				// With no network list after both the server and the cache, another task is
				// started 5 seconds later, as a failed walk retries; this repeats until a
				// non-empty list is found.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new TapjoyAdViiewNetworkTask().execute();
					}
				}, 5000);
			}	
		}
	}
	
   	class AnimationTask implements Runnable {
		public AnimationTask() {	
		}	
		
		@Override
		public void run() { 	   
			container.removeAllViews();
			if(view != null) {
				container.addView(view);
				view.invalidate();
			}
			
			container.clearAnimation();
			Animation anim = TJCUtility.getTapjoyAdStartAnimation(1, 2000);
			container.setAnimation(anim);
			
			if(intervalInMilliSecs > 0) {
				if(rotationTimeTask == null) {
					rotationTimeTask = new AdRotationTask();
				}
				mHandler.removeCallbacks(rotationTimeTask);	        		
				// The next rotation counts from the swap, so the 2500 ms animation delay is added;
				// with a 30000 ms interval the following refresh is posted 32500 ms after this
				// run.
				mHandler.postDelayed(rotationTimeTask, intervalInMilliSecs + 2500); 
			} 
		}
	}
  	
   	/**
	 * This class is used at the time of only custom ad, when time interval comes to show our custom ad between
	 * application.
	 */
	class CustomAdInitTask implements Runnable {
		public CustomAdInitTask() {	
		}	
		
		@Override
		public void run() { 
			mHandler.removeCallbacks(customAdInitTask);	        		
			if(customAdListener != null) {
				CustomAdEvent customAdEvent = new CustomAdEvent();
				customAdEvent.setSourceView(container);
				customAdEvent.setCustomAdTimeElapsed(false);
				if(customAdNetworkInfo != null) {	
					customAdEvent.setAdProvider(customAdNetworkInfo.getAdLibraryName());	
				}else {
					customAdEvent.setAdProvider("");
				}
				// The end task is built once; each run gives it this custom ad's event and
				// reschedules the same instance.
				if(customAdEndTask == null) {
					customAdEndTask = new CustomAdEndTask(customAdEvent);
				}
				customAdEndTask.customAdEvent = customAdEvent;
				mHandler.removeCallbacks(customAdEndTask);
				// A custom ad stays for showCustomAdForTime seconds plus 500 ms, so 40 seconds
				// gives 40500 ms before CustomAdEndTask fires.
				mHandler.postDelayed(customAdEndTask, showCustomAdForTime*1000 + 500);
				// The start task runs at once. The end task is removed before it is reposted, so
				// only one pending end exists at a time.
				customAdStartTask = new CustomAdStartTask(customAdEvent);
				mHandler.removeCallbacks(customAdStartTask);
				mHandler.postDelayed(customAdStartTask, 0);
			}	
		}
	}
	
	/**
	 * This class is used only when custom ad is present in our network and it handles actually when to show custom 
	 * ad to the end user.
	 */
	class CustomAdStartTask implements Runnable {
		CustomAdEvent customAdEvent = null;
		public CustomAdStartTask(CustomAdEvent customAdEvent) {
			this.customAdEvent = customAdEvent;
		}
		
		@Override
		public void run() { 
			mHandler.removeCallbacks(customAdStartTask);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs only from CustomAdInitTask, which has already checked customAdListener.
					// The listener and the container's animation are on the UI thread.
					customAdListener.showCustomAd(customAdEvent);
					container.clearAnimation();
					Animation anim = TJCUtility.getTapjoyAdStartAnimation(1, 2000);
					container.setAnimation(anim);
				}
			});
		}
	}
	
	/**
	 * This class is used only when custom ad is present in our network and it hanldes actually when to remove it  
	 * from the view.
	 */
	class CustomAdEndTask implements Runnable {
		CustomAdEvent customAdEvent = null;
		public CustomAdEndTask(CustomAdEvent customAdEvent) {
			this.customAdEvent = customAdEvent;
		}	
		@Override
		public void run() { 
			// Does nothing if the listener was removed, so no rotation is scheduled after the
			// custom ad in that case.
			if(customAdListener != null) {
				mHandler.removeCallbacks(customAdEndTask);	        		
				customAdEvent.setCustomAdTimeElapsed(true);
				customAdListener.showCustomAdEnd(customAdEvent);
				customAdShown = true;
				handler.post(new Runnable() {	
					@Override
					public void run() {
						// Once the window has been visible, the end animation plays and the
						// refresh follows 2500 ms later; otherwise the refresh is posted at once.
						if(refreshAdAtVisibility && intervalInMilliSecs > 0) {
							container.clearAnimation();
							Animation anim = TJCUtility.getTapjoyAdEndAnimation(1, 2000);
							container.setAnimation(anim);
							if(rotationTimeTask == null) {
								rotationTimeTask = new AdRotationTask();
							}
							mHandler.removeCallbacks(rotationTimeTask);	        		
							mHandler.postDelayed(rotationTimeTask, 2500);
						}  else if(intervalInMilliSecs > 0) {	
							if(rotationTimeTask == null) {
								rotationTimeTask = new AdRotationTask();
							}
							mHandler.removeCallbacks(rotationTimeTask);	        		
							mHandler.postDelayed(rotationTimeTask, 0); 
						}
					}
				});
			}		  
		}
	}
	
	/**
	 * This class is used to manage the interval time and as per the time decide to call the refresh ad method.
	 *
	 */
	class AdRotationTask implements Runnable {		
		public AdRotationTask()  {			
		}	
		
		@Override
		public void run() {   
			// Refreshes only while the first child is on screen. When the view is hidden the
			// rotation stops here, and onWindowVisibilityChanged can restart it when the window
			// becomes visible again.
			if(TapjoyAdView.this.getChildCount() > 0) {
				View v = TapjoyAdView.this.getChildAt(0);
				if(v != null && v.isShown() && v.getVisibility() == VISIBLE) {
					refreshAd();
				}
			} 
		}		
	}
}
