package com.syvino.android.sororitylife;

import android.app.Activity;
import android.webkit.WebView;

// Loads javascript: URLs into the WebView. The load is posted to the UI thread
// via runOnUiThread(), since the WebView may only be touched from there.

public class ScriptRunner {
	Activity activity;
	WebView webview;
	
	ScriptRunner(Activity activity, WebView webview) {
		this.activity = activity;
		this.webview = webview;
	}
	
	/**
	 * After this, execJS does nothing, and a Runnable already posted also skips the load because
	 * it reads webview only when it runs.
	 */
	public void disable() {
		this.activity = null;
		this.webview = null;
	}
	
	public void execJS(final String urlString) {
		if( activity != null ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {

					if (webview != null) {
						webview.loadUrl(urlString);
					}

				}
			});
		}

	}
}
