/*
 * An image view that opens its click URL on tap, either in the TapjoyWebView activity when openIn
 * is "Webview" or through an ACTION_VIEW intent in the default browser. The URL and open mode come
 * from the three-argument constructor or setAdParams, which also sets the image. The one-argument
 * constructor leaves the URL null, so clicks only log an error until setAdParams is called.
 */
package com.tapjoy.common.bean.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.tapjoy.ads.TapjoyWebView;
import com.tapjoy.common.utility.TapjoyLog;

public class TapjoyView extends ImageView implements View.OnClickListener {

	private String openIn = "Safari";
	private Context context = null;
	private String clickURL;
	
	public TapjoyView(Context context) {
		super(context);
		this.context = context;
		this.setOnClickListener(this);
	}
	
	public TapjoyView(Context context, String link, String openIn) {
		super(context);
		this.context = context;
		clickURL = link;
		// A null or empty openIn keeps the "Safari" default, which is not "Webview", so clicks
		// take the browser path.
		if (openIn != null && openIn.length() > 0) {
			this.openIn = openIn;
		}
		this.setOnClickListener(this);
	}

	public void onClick(View v) {
				
		// Each click starts its own thread, which does the check and the activity launch.
		Thread t = new Thread(new Runnable() {
			
			public void run() {
	
				if (clickURL != null && clickURL.length() > 0) {
					
					if (openIn.equals("Webview")) {
						TapjoyLog.i("TapjoyAds", "Loading ad in webview.");
						Intent i = new Intent(context, TapjoyWebView.class);
						i.putExtra("CLICK_URL", clickURL);
						context.startActivity(i);
					} else {
					
						TapjoyLog.i("TapjoyAds", "Loading ad in defualt browser.");
						
						try{
							Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse(clickURL) );
							context.startActivity( i );
						} catch (Exception e) {
							TapjoyLog.i("TapjoyAds", "Invalid URL = " + clickURL);
						}
					
					}	
				} else {
					TapjoyLog.e("Tapjoy", "Image URL is null or empty.");
				}
			}
		});
		
		t.start();
	
	}

	/**
	 * @return the clickURL
	 */
	public String getClickURL() {
		return clickURL;
	}

	public void setAdParams(Drawable d, String linkURL, String openIn) {
		
		if (openIn != null && openIn.length() > 0) {
			this.openIn = openIn;
		}
	
		clickURL = linkURL;

		this.setImageDrawable(d);	
	

	}

	
}
