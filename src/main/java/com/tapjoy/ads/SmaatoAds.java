/*
 * Fetches a banner ad from a Smaato web service. It requests the configured URL with the config's
 * parameters, parses the reply with SmaatoResponseHandler, downloads the ad image, scales it to
 * banner size and wraps drawable, click URL and open-in mode in an Ad. Failures caught here are
 * logged and end in a null return rather than an exception.
 */
package com.tapjoy.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.tapjoy.ads.handlers.SmaatoResponseHandler;
import com.tapjoy.common.bean.ads.Ad;
import com.tapjoy.common.bean.ads.SmaatoAdObject;
import com.tapjoy.common.error.TJCException;
import com.tapjoy.common.utility.TJCWebServiceConnection;
import com.tapjoy.common.utility.TapjoyLog;
import com.tapjoy.common.utility.ads.TJCAdConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class SmaatoAds implements Ads {

    private TJCAdConfig adConfig = null;

    public SmaatoAds(TJCAdConfig config) {
        this.adConfig = config;
    }

    @Override
    public Object fetchAd(Context ctx) {

    	// The parameters are sent as a query string after "?", with an empty path segment.
    	String urlParameters = adConfig.getSmaatoParameters();

        Ad adObject = null;
        InputStream is = null;
        SmaatoAdObject adResponse = null;


        try {

            is = TJCWebServiceConnection.connect(ctx,
            		adConfig.getSmaatoWebServiceURL(), 
                    "", "?" + urlParameters);

            // A null stream logs a failure. A reply that parses to null, or lacks either URL,
            // returns null without a log.
            if (is != null) {

                adResponse = SmaatoResponseHandler.buildResponse(is);

                if (adResponse != null) {
                    if ((adResponse.getClickURL() != null && adResponse.getImageURL() != null)) {
                        // Download the ad image and scale it to a 320x50 dp banner.
                    	
                        String imageUrl = adResponse.getImageURL();
                        URL contentDownloadUrl;
                        InputStream iss;

                        try {
                            contentDownloadUrl = new URL(imageUrl);
                            // getContent returns an Object that is cast to a stream; any other
                            // type throws ClassCastException, which the generic catch below
                            // handles.
                            iss = (InputStream) contentDownloadUrl
                                    .getContent();
                            if (iss != null) {

                                DisplayMetrics metrics = new DisplayMetrics();
                                // The context must be an Activity so the display metrics can be
                                // read; any other Context throws here and the fetch returns null.
                                Activity activity = (Activity) ctx;
                                activity.getWindowManager().getDefaultDisplay()
                                        .getMetrics(metrics);
                                BitmapDrawable bmpDraw;
                                Bitmap dstBmp;
                                Bitmap originalImage = new BitmapDrawable(iss)
                                        .getBitmap();
                                // The stream is closed once the bitmap has been decoded from it.
                                iss.close();

                                // Pixel size is dp times density, truncated by the int cast; e.g.
                                // density 1.5 gives 480 x 75.
                                dstBmp = Bitmap.createScaledBitmap(
                                        originalImage,
                                        (int) (320 * metrics.density),
                                        (int) (50 * metrics.density), true);

                                bmpDraw = new BitmapDrawable(dstBmp);
                                // The unscaled source is recycled only after the scaled copy has
                                // been built from it, and only when that copy is another bitmap.
                                if (dstBmp != originalImage) {
                                    originalImage.recycle();
                                }

                                bmpDraw.setAntiAlias(true);
                                bmpDraw.setDither(true);

                                adObject = new Ad(
                                        bmpDraw, adResponse.getClickURL(),
                                        adResponse.getOpenIn());

                                TapjoyLog.i("TapjoyAds", "SmaatoAds ad retrieved successfully.");

                            }

                        } catch (MalformedURLException e) {

                        	TapjoyLog.e("TapjoyAds", "Fail to get Smaato ad.");

                        } catch (IOException e) {

                        	TapjoyLog.e("TapjoyAds", "Fail to get Smaato ad.");

                        } catch (Exception e) {

                        	e.printStackTrace();
                        	TapjoyLog.e("TapjoyAds", "Fail to get Smaato ad.");

                        }
                    }
                }
            } else {
            	TapjoyLog.e("TapjoyAds", "Fail to get Smaato ad.");
            }
        } catch (TJCException e) {
        	
        	TapjoyLog.e("TapjoyAds", "Fail to get Smaato ad.");

        }

        // Null unless every step above succeeded.
        return adObject;

    }
}
