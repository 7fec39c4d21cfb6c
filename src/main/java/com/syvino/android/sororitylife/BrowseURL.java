package com.syvino.android.sororitylife;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Activity opens a browser to browse the given url, closes when:
 *   * a syvino link is clicked
 *   * a remoteviewdone link is clicked
 *   * a fbconnect link is clicked
 */
public class BrowseURL extends Activity {
    
    private static final String LOG_TAG = "jsshell-browseurl";
    
    WebView mWebView;
    static final int BROWSEURL_REQUEST = 1337357;
    static final int FBCONNECT_REQUEST = 1337358;
      
    int requestCode = BROWSEURL_REQUEST;

    // Access token parameter name for FB Connect
    static final String TOKEN_PARAM_NAME = "access_token";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check extras for url and advancedFeatures flag
        String url = "";
        Boolean advancedFeatures = true;
        Bundle extras = getIntent().getExtras();  
        if (extras != null) {
            url = extras.getString("loadURL");
            advancedFeatures = extras.getBoolean("advancedFeatures");
            requestCode = extras.getInt("requestcode");
        } 

        // Enable the Progress bar
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        
        // Enable the icon on the left of the title bar
        getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

        // Pan the window when the keyboard pops up
        if (requestCode == FBCONNECT_REQUEST) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // Create WebView widget
        mWebView = new WebView(this);
        setContentView(mWebView);

        // Enable JavaScript in the web browser
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(advancedFeatures);
        webSettings.setBuiltInZoomControls(advancedFeatures);
        mWebView.setHorizontalFadingEdgeEnabled(advancedFeatures);
        mWebView.setVerticalFadingEdgeEnabled(advancedFeatures);
        mWebView.setHorizontalScrollBarEnabled(advancedFeatures);
        mWebView.setHorizontalScrollbarOverlay(true);
        mWebView.setVerticalScrollBarEnabled(advancedFeatures);
        mWebView.setVerticalScrollbarOverlay(true);
             
        // Create local variable to use in inner classes
        final Activity activity = this; 
        // Add the WebChromeClient to show the progress in the title bar
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) 
            {
                // Set the progress (out of 100) on the title bar
                activity.setProgress(progress * 100);
            }
        });

        /**
         *  Set WebViewClient that overrides the shouldOverrideUrlLoading method
         */
        mWebView.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
                boolean returnValue = false;
                if (url.startsWith("fbconnect")) { 
                    Log.d(LOG_TAG, url);
                    if (requestCode == BROWSEURL_REQUEST) { 
                        exitBrowseURL(null, null);
                        returnValue = true;
                    }
                    else { 
                        try {
                            // Convert the url from a fbconnect one to a normal one
                            URL u = new URL(url.replace("fbconnect", "http"));
                            
                            // Grab the hostname
                            // The hostname is "success" on success
                            String token = null;
                            String hostname = u.getHost();

                            if (hostname.equals("success")) { 
                                // Login was successful
                                
                                // Dig out the access token                                
                                Bundle b = decodeUrl(u.getQuery());
                                b.putAll(decodeUrl(u.getRef()));
                                token = b.getString(TOKEN_PARAM_NAME);
                            }
                            
                            exitBrowseURL(hostname, token);                            
                         } catch (Exception e) {
                             exitBrowseURL(null, null);
                        }
                        returnValue = true;
                    }
                } else if (url.startsWith("remoteviewdone")) { 
                    String apiStr = "";
                    // If we have arguments, they are passed as a JSON string like so :
                    //   remoteviewdone:///api-call/escaped json string
                    // And we want the api callback to be :
                    //   api-call('json string')
                    
                    int colonLoc = url.indexOf("://");
                    if (colonLoc + 3 < url.length()) {
                        // the path's leading slash of the three-slash form is not part of the call
                        String [] command = url.substring(colonLoc + 3).replaceFirst("^/", "").split("/",2);
                        if (command.length > 1) {
                            try {
                                apiStr = command[0] + "('" + URLDecoder.decode(command[1],"UTF-8") + "')";
                            } catch (UnsupportedEncodingException e){
                                // apiStr stays empty
                            }
                        } else {
                            apiStr = command[0] + "()";
                        }

                    }
                    exitBrowseURL(apiStr, null);                            
                    returnValue = true;
                } else if (url.startsWith("syvino")) { 
                    exitBrowseURL(null, null);                            
                    returnValue = true;
                    
                } else { 
                    Log.d(LOG_TAG, "load browseURL " + url);
                }
                return returnValue;
            }
        });

        
        Log.d(LOG_TAG, "load browseURL " + url);
           
        // Load the provided url
        mWebView.loadUrl(url);
    }

    /**
     * exitBrowseURL
     *   Called when the BrowseURL should exit, and optionally sends back a
     *   result together with an extra value.
     * @param api The result to send back, or null for none.
     * @param extra The extra value sent with the result, or null for none
     */
    public void exitBrowseURL(String api, String extra) { 
        if (api != null) { 
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result", api);
            resultIntent.putExtra("extra", extra);
            setResult(RESULT_OK, resultIntent);
        }
        finish();        
    }

    /**
     * decodeUrl
     * 
     * @param s the "&"-separated key=value string to decode
     * @return a Bundle for the given string
     */
    public Bundle decodeUrl(String s) {   
        Bundle params = new Bundle(); 
        if (s != null) { 
            String array[] = s.split("&"); 
            for (String parameter : array) { 
                // a parameter with an empty value or without "=" has the value ""
                String v[] = parameter.split("=", 2); 
                params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : ""); 
            }   
        }   
        return params;   
    }

    @Override
    protected void onDestroy() { 
        super.onDestroy();
        mWebView.stopLoading();
        mWebView.destroy();
    }
}
