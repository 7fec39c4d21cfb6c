/*
 * Activity that opens the URL passed in the CLICK_URL extra inside a WebView, keeps later link
 * navigation in that view, and maps the back key to page history. Its layout and view id are
 * looked up by name in the client package taken from TJCConfig.
 */
package com.tapjoy.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapjoy.common.utility.TJCConfig;

public class TapjoyWebView extends Activity {
	
    private WebView webView = null;
    private String clickURL = null;
    TJCConfig config = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Get the package name and resource id of the application using this call.
        if(config == null) {
        	config = TJCConfig.getTJCConfigInstance(this);
        }
        // The layout tapjoy_ads_web_view and, below, the id webView are resolved by name against
        // the client package rather than this library's own resources.
        setContentView(getResources().getIdentifier("tapjoy_ads_web_view", "layout", config.getClientPackage()));
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			clickURL = extras.getString("CLICK_URL");
		}
		
		webView = (WebView) findViewById(getResources().getIdentifier("webView", "id", config.getClientPackage())); 
		webView.setWebViewClient(new TapjoyWebViewClient());
		webView.loadUrl(clickURL);
		
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while there is one; otherwise the activity handles the
        // key normally.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private class TapjoyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Loading the URL in the same view and returning true keeps each link inside this
        	// WebView instead of handing it to another app.
        	view.loadUrl(url);
            return true;
        }
    }
}
