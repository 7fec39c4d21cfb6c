/*
 * Hosts the app's web page in a WebView behind a splash screen, and lets the page reach native
 * sound, sensor, location, contact, photo, socket and browsing features through the Bridge object
 * registered under BRIDGE_NAME. onCreate builds every feature around one shared ScriptRunner. It
 * then either loads the page at once or first starts BrowseURL for sign-in. onActivityResult
 * routes each activity result by request code back to the matching feature, and the sign-in result
 * decides whether loadPage gets a token. onPause and onDestroy stop the data connections, and
 * onDestroy also stops sounds and disables the runner.
 */
package com.syvino.android.sororitylife;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapjoy.ads.TapjoyAds;

import java.util.HashMap;

/**
 * The launcher: shows the page in a WebView and lets it call the native features through one
 * JavaScript bridge object, BRIDGE_NAME. Results of the activities the features start come back
 * here and are routed by request code.
 */
public class JSShell extends Activity {

	/**
	 * The page's scripts reach the Bridge as window.jsshell, since addJavascriptInterface in
	 * onCreate registers it under this name.
	 */
	static final String BRIDGE_NAME = "jsshell";

	WebView mWebView;
	/**
	 * A single runner is given to every feature and is also used by onActivityResult; onDestroy
	 * disables it.
	 */
	ScriptRunner mScriptRunner;
	sounds mSounds;
	accelerometer mAccelerometer;
	location mLocation;
	contacts mContacts;
	photos mPhotos;
	DataComm mDataComm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Color.parseColor needs a color string it accepts, such as #RRGGBB, so a bad value in one
		// of these resources makes onCreate throw IllegalArgumentException.
		findViewById(R.id.splashview).setBackgroundColor(Color.parseColor(getString(R.string.config_splash_bkgrnd_color)));
		TextView version = (TextView) findViewById(R.id.version);
		version.setTextColor(Color.parseColor(getString(R.string.config_splash_version_color)));
		// The package is this app's own, but the checked exception still has to be caught; if it
		// is thrown, the version label is left empty instead of failing the launch.
		try {
			version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			version.setText("");
		}

		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setBackgroundColor(Color.parseColor(getString(R.string.config_webview_bkgrnd_color)));
		// Without JavaScript enabled the page could not call the Bridge at all.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				findViewById(R.id.splashview).setVisibility(View.GONE);
				findViewById(R.id.progressbar).setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);
			}
		});

		// The runner needs the WebView, so it is built after the view is found, and every feature
		// below is handed this same runner.
		mScriptRunner = new ScriptRunner(this, mWebView);
		// Only the exact string "true" turns on server-only sounds; any other value, including
		// "TRUE", counts as false.
		mSounds = new sounds(mScriptRunner, "true".equals(getString(R.string.config_server_only)),
				getString(R.string.config_server));
		mAccelerometer = new accelerometer(mScriptRunner);
		mLocation = new location(mScriptRunner);
		mContacts = new contacts(mScriptRunner, getPackageName());
		mPhotos = new photos(mScriptRunner);
		mDataComm = new DataComm(mScriptRunner);
		// The bridge is registered before any page is loaded, so it is present when the first
		// page's scripts run.
		mWebView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
		// the ad box at the bottom: event id 1, and no custom ads of the app's own
		addContentView(TapjoyAds.getTapjoyAdsInstance(this).showAdBox(this, null, 1),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		// The same exact-"true" rule applies here. When sign-in is not skipped, loadPage is
		// deferred until BrowseURL returns under FBCONNECT_REQUEST.
		if ("true".equals(getString(R.string.config_skip_auth))) {
			loadPage(null);
		} else {
			Intent i = new Intent(this, BrowseURL.class);
			i.putExtra("loadURL", getString(R.string.config_auth_url));
			i.putExtra("advancedFeatures", false);
			i.putExtra("requestcode", BrowseURL.FBCONNECT_REQUEST);
			startActivityForResult(i, BrowseURL.FBCONNECT_REQUEST);
		}
	}

	/**
	 * Loads config_server + config_app_url, with the sign-in token as access_token when there is one.
	 */
	void loadPage(String token) {
		String url = getString(R.string.config_server) + getString(R.string.config_app_url);
		if (token != null) {
			url = url + "?" + BrowseURL.TOKEN_PARAM_NAME + "=" + Uri.encode(token);
		}
		mWebView.loadUrl(url);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes not listed here match no case and are ignored.
		switch (requestCode) {
		case contacts.CONTACT_PICK_REQUEST:
			if (resultCode == RESULT_OK && data != null) {
				// Only the outer HashMap type is checked at runtime. The key and value types of
				// the map are not checked, and an absent extra passes null on.
				mContacts.handleContactResult((HashMap<Integer, HashMap<String, String>>) data.getSerializableExtra("contactinfo"));
			}
			break;
		case photos.IMAGE_PICKER_REQUEST:
			// Photo results are passed on whatever the result code is, so a cancelled pick also
			// reaches the photos feature, which decides what to do with it.
			mPhotos.handleImageResult(this, resultCode, data);
			break;
		case photos.SERVER_IMAGE_PICKER_REQUEST:
			mPhotos.handleImageChoiceResult(this, resultCode, data);
			break;
		case BrowseURL.BROWSEURL_REQUEST:
			if (resultCode == RESULT_OK && data != null) {
				// BrowseURL's result string is run in the page as a javascript: URL.
				mScriptRunner.execJS("javascript:" + data.getStringExtra("result"));
			}
			break;
		case BrowseURL.FBCONNECT_REQUEST:
			// A cancelled sign-in, a missing intent or any result other than "success" still loads
			// the page, just without a token.
			String token = null;
			if (resultCode == RESULT_OK && data != null && "success".equals(data.getStringExtra("result"))) {
				token = data.getStringExtra("extra");
			}
			loadPage(token);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Connections are stopped on every pause, not only when the activity is destroyed.
		mDataComm.doStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDataComm.doStop();
		mSounds.doStop(this);
		// The runner is disabled last, after the connections and sounds have been stopped.
		mScriptRunner.disable();
	}

	/**
	 * What the page calls; each method hands on to its feature with this activity as the Context.
	 */
	class Bridge {
		/**
		 * On Android 4.2 and later only methods with this annotation can be called from the page.
		 * The WebView calls them on a thread of its own, not the main thread.
		 */
		@JavascriptInterface
		public String setupSounds(String soundInfo) {
			return mSounds.setupSounds(JSShell.this, soundInfo);
		}

		@JavascriptInterface
		public String playSound(String soundIdentifier, boolean loopSound) {
			return mSounds.playSound(JSShell.this, soundIdentifier, loopSound);
		}

		@JavascriptInterface
		public String stopSound(String soundToStop) {
			return mSounds.stopSound(soundToStop);
		}

		@JavascriptInterface
		public String unsetupSoundsJSON(String soundIdentifiers) {
			return mSounds.unsetupSoundsJSON(JSShell.this, soundIdentifiers);
		}

		@JavascriptInterface
		public String vibrate(boolean shortTime) {
			return mSounds.vibrate(JSShell.this, shortTime);
		}

		@JavascriptInterface
		public String registerForAccelerometerEvents(String accRate) {
			return mAccelerometer.registerForAccelerometerEvents(JSShell.this, accRate);
		}

		@JavascriptInterface
		public String registerForAccelerometerShakeEvent(String howHard, String howFast, int howMany) {
			return mAccelerometer.registerForAccelerometerShakeEvent(JSShell.this, howHard, howFast, howMany);
		}

		@JavascriptInterface
		public String cancelAccelerometerEvent() {
			return mAccelerometer.cancelAccelerometerEvent();
		}

		@JavascriptInterface
		public String startLocationService(boolean bAccuracyDesired, int timeOut) {
			return mLocation.startLocationService(JSShell.this, bAccuracyDesired, timeOut);
		}

		@JavascriptInterface
		public String stopLocationService(boolean bForceCancel) {
			return mLocation.stopLocationService(bForceCancel);
		}

		@JavascriptInterface
		public String getContacts(boolean acceptMultiple, String fieldsJSON) {
			return mContacts.getContacts(JSShell.this, acceptMultiple, fieldsJSON);
		}

		@JavascriptInterface
		public String getUserInfo() {
			return mContacts.getUserInfo(JSShell.this);
		}

		@JavascriptInterface
		public void getPhotos(boolean acceptMultiple, int maxImageWidth, int maxImageHeight) {
			mPhotos.getPhotos(JSShell.this, acceptMultiple, maxImageWidth, maxImageHeight);
		}

		@JavascriptInterface
		public void getPhotoUri(String photoRef) {
			mPhotos.getPhotoUri(JSShell.this, photoRef);
		}

		@JavascriptInterface
		public void removePhotos(String photoSet, boolean bDeleteSet) {
			mPhotos.removePhotos(JSShell.this, photoSet, bDeleteSet);
		}

		@JavascriptInterface
		public void sendPhotoToServer(int maxImageWidth, int maxImageHeight, String strURL) {
			mPhotos.sendPhotoToServer(JSShell.this, maxImageWidth, maxImageHeight, strURL);
		}

		@JavascriptInterface
		public int doConnect(String address, int port) {
			// The int returned here is the handle the page passes to doSend and doClose.
			return mDataComm.doConnect(address, port);
		}

		@JavascriptInterface
		public void doSend(int handle, String data) {
			mDataComm.doSend(handle, data);
		}

		@JavascriptInterface
		public void doClose(int handle) {
			mDataComm.doClose(handle);
		}

		/**
		 * Opens url in BrowseURL; what it returns comes back as a JavaScript call for the page.
		 */
		@JavascriptInterface
		public void browseURL(String url, boolean advancedFeatures) {
			// This is started from the bridge's thread. The result comes back under
			// BROWSEURL_REQUEST, and onActivityResult runs its result string as script in the
			// page.
			Intent i = new Intent(JSShell.this, BrowseURL.class);
			i.putExtra("loadURL", url);
			i.putExtra("advancedFeatures", advancedFeatures);
			i.putExtra("requestcode", BrowseURL.BROWSEURL_REQUEST);
			startActivityForResult(i, BrowseURL.BROWSEURL_REQUEST);
		}
	}
}
