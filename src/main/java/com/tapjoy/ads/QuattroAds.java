/*
 * Supplies banner ads from the Quattro ad SDK. fetchAd creates a QWAdView from the site and
 * publisher IDs in the ad config, placed at the top with a slide animation. The view loads its ad
 * itself and reports back through TapjoyEventsListener, which records the outcome in response for
 * getResponse to read.
 */
package com.tapjoy.ads;

import android.content.Context;

import com.qwapi.adclient.android.AdRequestorEventsListener;
import com.qwapi.adclient.android.data.Ad;
import com.qwapi.adclient.android.data.Status;
import com.qwapi.adclient.android.requestparams.AdRequestParams;
import com.qwapi.adclient.android.requestparams.AnimationType;
import com.qwapi.adclient.android.requestparams.DisplayMode;
import com.qwapi.adclient.android.requestparams.MediaType;
import com.qwapi.adclient.android.requestparams.Placement;
import com.qwapi.adclient.android.view.QWAdView;
import com.tapjoy.common.utility.TapjoyLog;
import com.tapjoy.common.utility.ads.TJCAdConfig;

/**
 * This class used to fetch and return qwAdview content to tapjoy application
 *
 */
public class QuattroAds implements Ads {

    private TJCAdConfig adConfig = null;

    /**
     * Stays -1 until a listener callback fires, so a caller reading getResponse can tell "no
     * answer yet" apart from failure.
     */
    private int response = -1; // 1 means succeeded, 0 is fail

    public QuattroAds(TJCAdConfig config) {
        this.adConfig = config;
    }

    @Override
    public Object fetchAd(Context ctx) {

        // The view is returned at once; whether its ad loaded is known only later, through
        // response.
        QWAdView qwAdView = new QWAdView(ctx, adConfig.getQuattroSiteId(),
                adConfig.getQuattroPublisherId(), MediaType.banner,
                Placement.top, DisplayMode.normal, 0, AnimationType.slide,
                new TapjoyEventsListener(), true);

        if (qwAdView != null) {
            return qwAdView;
        } else {
            return null;
        }

    }

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    /**
     * An inner class so its callbacks can write the outer response field. Each callback records
     * the result and logs before passing the event on to the base listener.
     */
    class TapjoyEventsListener extends AdRequestorEventsListener {

        @Override
        public void onAdRequestFailed(Context context, AdRequestParams params,
                Status status) {

            // Callback - ad failed.
            response = 0;

            TapjoyLog.e("TapjoyAds", "Fail to get Quattro ad.");

            super.onAdRequestFailed(context, params, status);
        }

        @Override
        public void onAdRequestSuccessful(Context context,
                AdRequestParams params, Ad ad) {

            response = 1;

            TapjoyLog.i("TapjoyAds", "Quattro ad retrived successfully.");

            super.onAdRequestSuccessful(context, params, ad);
        }
    }

}
