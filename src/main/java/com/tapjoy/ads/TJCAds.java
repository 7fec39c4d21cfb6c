/*
 * Fetches a banner ad from the Tapjoy web service's GetTapjoyAd endpoint. It builds parameters
 * from the ad config, parses the reply through TapjoyAdObjectHandler, decodes the image stream it
 * carries, scales it to banner size and returns it in an Ad with the click URL and open-in mode.
 * Any exception inside fetchAd is caught and logged, so the caller gets null on failure.
 */
package com.tapjoy.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.tapjoy.ads.handlers.TapjoyAdObjectHandler;
import com.tapjoy.common.bean.ads.Ad;
import com.tapjoy.common.bean.ads.TapjoyAdObject;
import com.tapjoy.common.error.TJCException;
import com.tapjoy.common.utility.TJCConfig;
import com.tapjoy.common.utility.TJCWebServiceConnection;
import com.tapjoy.common.utility.TapjoyLog;
import com.tapjoy.common.utility.ads.TJCAdConfig;

import java.io.InputStream;

public class TJCAds implements Ads {

    private TJCConfig config = null;
    private TJCAdConfig adConfig = null;

    /**
     * config is still null when this check runs, so the shared TJCConfig instance is always
     * fetched here.
     */
    public TJCAds(TJCAdConfig config, Context ctx) {
        this.adConfig = config;

		if (this.config == null) {
            this.config = TJCConfig.getTJCConfigInstance(ctx);
		}
    }

    @Override
    public Object fetchAd(Context ctx) {

        try {

            TapjoyAdObject adResponse = null;

            String urlParameters = adConfig.getTapjoyAdObjectParameters(ctx);

            InputStream is = null;
            
			// A null context is only logged; the request still goes ahead with it.
			if (ctx == null) {
				TapjoyLog.i("TapjoyAds", "ctx null");
			}
			
			// Fetches the config again if the constructor left it null.
			if (this.config == null) {
				TapjoyLog.i("TapjoyAds1", "config null");
	            this.config = TJCConfig.getTJCConfigInstance(ctx);
			}
			
            is = TJCWebServiceConnection.connect(ctx,
            		config.getTapjoyWebServiceURL(),
                    "/GetTapjoyAd", "?" + urlParameters);

            if (is != null) {

                // The ad image arrives inside the parsed reply as a stream, not as a URL to
                // download.
                adResponse = TapjoyAdObjectHandler.buildResponse(is);

                if (adResponse != null) {
                    if (adResponse.getImageStream() != null) {

                        DisplayMetrics metrics = new DisplayMetrics();
                        // ctx must be an Activity; otherwise the cast throws, the generic catch
                        // logs it and null is returned.
                        Activity activity = (Activity) ctx;
                        activity.getWindowManager().getDefaultDisplay()
                                .getMetrics(metrics);

                        Ad ad;
                        BitmapDrawable bmpDraw;

                        Bitmap dstBmp;
                        bmpDraw = new BitmapDrawable(
                                adResponse.getImageStream());

                        Bitmap originalImage = bmpDraw.getBitmap();

                        // Scales to 320 x 50 dp; at density 2.0 that is 640 x 100 pixels.
                        dstBmp = Bitmap.createScaledBitmap(originalImage,
                                (int) (320 * metrics.density),
                                (int) (50 * metrics.density), true);

                        bmpDraw = new BitmapDrawable(dstBmp);

                        // an image that already has the banner's size is its own scaled copy
                        if (dstBmp != originalImage) {
                            originalImage.recycle();
                        }

                        bmpDraw.setAntiAlias(true);
                        bmpDraw.setDither(true);

                        ad = new Ad(bmpDraw, adResponse.getClickURL(),
                                adResponse.getOpenIn());

                        TapjoyLog.i("TapjoyAds", "Tapjoy ad retrieved successfully");
                        return ad;
                    }
                }

                // Reached when the reply parses to null or carries no image.
                TapjoyLog.i("TapjoyAds", "Fail to get tapjoy ad.");
            }

        } catch (TJCException e) {
        	TapjoyLog.i("TapjoyAds", "Fail to get tapjoy ad.");
        } catch (Exception e) {
        	TapjoyLog.i("TapjoyAds", "Fail to get tapjoy ad.");
        	e.printStackTrace();
        }

        // Reached on every failure path; success returns early above.
        return null;

    }
}
