package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tapjoy.ads.TapjoyAdView;
import com.tapjoy.common.bean.ads.TapjoyView;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JSShellTest {

	@AfterClass
	public static void stopServer() {
		// Runs once after all tests of the class, so the server started in the first test does not
		// outlive them.
		StandInServer.stop();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startsOnTheSplashWithTheVersionUntilThePageHasLoaded() throws Exception {
		StandInServer.start();
		AdsTest.drop(RuntimeEnvironment.getApplication());
		JSShell shell = Launch.shell();
		assertEquals(View.VISIBLE, shell.findViewById(R.id.splashview).getVisibility());
		TextView version = shell.findViewById(R.id.version);
		assertEquals("1.0", version.getText().toString());
		// the ad box, once it has its ad, leaves the version in sight
		TapjoyAdView box = AdsTest.box(shell);
		// Waits until the ad box holds a TapjoyView, then idles the main looper so layout has run
		// before the two rectangles are measured.
		AdsTest.await(box, TapjoyView.class);
		shadowOf(Looper.getMainLooper()).idle();
		Rect versionRect = new Rect();
		Rect boxRect = new Rect();
		assertTrue(version.getGlobalVisibleRect(versionRect));
		assertTrue(box.getGlobalVisibleRect(boxRect));
		// On failure the message prints both rectangles.
		assertFalse(versionRect + " meets " + boxRect, Rect.intersects(versionRect, boxRect));
		WebView web = Launch.web(shell);
		assertEquals("http://localhost:8089/index.html", shadowOf(web).getLastLoadedUrl());
		// Calls the WebView client's onPageFinished directly, as the WebView would once index.html
		// had loaded; this is what hides the splash and the progress bar.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, shell.findViewById(R.id.splashview).getVisibility());
		assertEquals(View.GONE, shell.findViewById(R.id.progressbar).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void signInOpensBrowseUrlAndItsTokenGoesToThePage() {
		// Built without Launch.shell(), so the sign-in request is still pending and the WebView
		// has loaded nothing yet.
		JSShell shell = Robolectric.buildActivity(JSShell.class).setup().get();
		assertNull(shadowOf(Launch.web(shell)).getLastLoadedUrl());
		ShadowActivity.IntentForResult signIn = shadowOf(shell).getNextStartedActivityForResult();
		assertEquals(BrowseURL.FBCONNECT_REQUEST, signIn.requestCode);
		BrowseURL browse = Robolectric.buildActivity(BrowseURL.class, signIn.intent).setup().get();
		assertEquals("http://localhost:8089/auth.html", shadowOf(browse.mWebView).getLastLoadedUrl());
		shadowOf(browse.mWebView).getWebViewClient().shouldOverrideUrlLoading(browse.mWebView,
				"fbconnect://success#access_token=t%2B1&expires=0");
		assertTrue(browse.isFinishing());
		shadowOf(shell).receiveResult(signIn.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
		assertEquals("http://localhost:8089/index.html?access_token=t%2B1", Launch.lastUrl(shell));
	}

	@Test
	public void resultsReachTheirHandlerByRequestCode() {
		JSShell shell = Launch.shell();
		HashMap<Integer, HashMap<String, String>> picked = new HashMap<Integer, HashMap<String, String>>();
		HashMap<String, String> contact = new HashMap<String, String>();
		contact.put("firstName", "Ann");
		picked.put(0, contact);
		// A map from row index to field map reaches the page as a JSON array of the field maps.
		shell.onActivityResult(contacts.CONTACT_PICK_REQUEST, Activity.RESULT_OK, new Intent().putExtra("contactinfo", picked));
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('[{\"firstName\":\"Ann\"}]',null)", Launch.lastUrl(shell));

		// The two image requests report a cancel in different callback shapes: one with an empty
		// first argument before the message, one with the message alone.
		shell.onActivityResult(photos.IMAGE_PICKER_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('', 'user canceled image picking')", Launch.lastUrl(shell));
		shell.onActivityResult(photos.SERVER_IMAGE_PICKER_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:SHELL.CMDQUEUE.nativeCallback('user canceled image picking')", Launch.lastUrl(shell));
		// A BROWSEURL_REQUEST result's extra is prefixed with javascript: and loaded.
		shell.onActivityResult(BrowseURL.BROWSEURL_REQUEST, Activity.RESULT_OK, new Intent().putExtra("result", "done()"));
		assertEquals("javascript:done()", Launch.lastUrl(shell));

		// cancelled with no data: nothing for the page, and no crash
		shell.onActivityResult(contacts.CONTACT_PICK_REQUEST, Activity.RESULT_CANCELED, null);
		// Neither a cancelled contact pick nor a cancelled browse request loads anything, so the
		// last URL is still the earlier one.
		shell.onActivityResult(BrowseURL.BROWSEURL_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:done()", Launch.lastUrl(shell));
		// A cancelled sign-in reloads the index page with no token.
		shell.onActivityResult(BrowseURL.FBCONNECT_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("http://localhost:8089/index.html", Launch.lastUrl(shell));
	}
}
