package com.tapjoy.common.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * The one configuration of the library: the client app's package, the device and app values sent
 * with each request, and the ad web service's address, which the app sets in its string resource
 * tapjoy_web_service_url.
 */
public class TJCConfig {

	private static TJCConfig tjcConfig = null;
	private Context context;

	private TJCConfig(Context context) {
		this.context = context;
	}

	/**
	 * The instance keeps the application context of the latest call that gives one.
	 */
	public static TJCConfig getTJCConfigInstance(Context context) {
		if (tjcConfig == null) {
			tjcConfig = new TJCConfig(null);
		}
		if (context != null) {
			tjcConfig.context = context.getApplicationContext();
		}
		return tjcConfig;
	}

	public String getClientPackage() {
		return context.getPackageName();
	}

	public String getTapjoyWebServiceURL() {
		int id = context.getResources().getIdentifier("tapjoy_web_service_url", "string", getClientPackage());
		return context.getString(id);
	}

	/**
	 * The device's and app's values as a query string, with no leading ? or &.
	 */
	public String getParameters() {
		String appVersion = "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(getClientPackage(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			TapjoyLog.e("TapjoyAds", "No package info for " + getClientPackage());
		}
		return "DeviceName=" + Uri.encode(Build.MODEL)
				+ "&DeviceOSVersion=" + Uri.encode(Build.VERSION.RELEASE)
				+ "&AppID=" + Uri.encode(getClientPackage())
				+ "&AppVersion=" + Uri.encode(appVersion);
	}
}
