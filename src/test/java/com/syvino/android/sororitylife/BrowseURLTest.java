/*
 * Drives the BrowseURL activity through Robolectric the way the launcher does. It checks what each
 * clicked link does to BrowseURL's result, and what the launcher's WebView loads once that result
 * is handed back. browse() starts the activity from the page's browseURL bridge call, signIn()
 * starts it as a sign-in, and click() feeds a URL to the WebView client's shouldOverrideUrlLoading
 * as a link tap would. The fields request and browse carry the started activity between these
 * helpers, so returnToShell() must follow a browse() call whose activity has finished.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BrowseURLTest {

	/**
	 * Launch.shell() returns the launcher already past its cancelled sign-in, so the next activity
	 * it starts for a result is the one under test.
	 */
	JSShell shell = Launch.shell();
	ShadowActivity.IntentForResult request;
	BrowseURL browse;

	/** The page asks the launcher to browse url; returns BrowseURL's WebView. */
	WebView browse(String url) {
		Launch.bridge(shell).browseURL(url, true);
		// Takes the activity the bridge call started for a result; its intent is kept for
		// returnToShell().
		request = shadowOf(shell).getNextStartedActivityForResult();
		assertEquals(BrowseURL.BROWSEURL_REQUEST, request.requestCode);
		// setup() takes BrowseURL through create, start and resume, so its WebView has already
		// loaded the URL from the intent.
		browse = Robolectric.buildActivity(BrowseURL.class, request.intent).setup().get();
		return browse.mWebView;
	}

	/** BrowseURL opened for sign-in, as the launcher opens it. */
	WebView signIn() {
		Intent i = new Intent(shell, BrowseURL.class).putExtra("loadURL", "http://localhost:8089/auth.html")
				.putExtra("requestcode", BrowseURL.FBCONNECT_REQUEST);
		browse = Robolectric.buildActivity(BrowseURL.class, i).setup().get();
		return browse.mWebView;
	}

	boolean click(WebView web, String url) {
		// True means BrowseURL handled the URL itself; false leaves the WebView to load it in
		// place.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	void returnToShell() {
		assertTrue(browse.isFinishing());
		// Hands BrowseURL's result code and intent back to the launcher as the system would, which
		// is what makes the launcher load the result into its page.
		shadowOf(shell).receiveResult(request.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
	}

	@Test
	public void remoteViewDoneGivesThePageItsApiCall() {
		WebView web = browse("http://localhost:8089/click.html");
		assertEquals("http://localhost:8089/click.html", shadowOf(web).getLastLoadedUrl());
		// The path segment after the empty host is URL-decoded and becomes the quoted argument of
		// a javascript call named by the first segment, as the assertion two lines down shows.
		assertTrue(click(web, "remoteviewdone:///api-call/%7B%22a%22%3A1%7D"));
		returnToShell();
		assertEquals("javascript:api-call('{\"a\":1}')", Launch.lastUrl(shell));

		web = browse("http://localhost:8089/click.html");
		// Here the call name comes from the host, and %20 decodes to a space.
		assertTrue(click(web, "remoteviewdone://done/x%20y"));
		returnToShell();
		assertEquals("javascript:done('x y')", Launch.lastUrl(shell));

		web = browse("http://localhost:8089/click.html");
		// With no argument segment the call gets empty parentheses.
		assertTrue(click(web, "remoteviewdone:///api-call"));
		returnToShell();
		assertEquals("javascript:api-call()", Launch.lastUrl(shell));
	}

	@Test
	public void ownAndFbconnectLinksCloseWithNoResultAndOthersLoadInPlace() {
		WebView web = browse("http://localhost:8089/click.html");
		// A link on the same server loads in place, and the activity stays open.
		assertFalse(click(web, "http://localhost:8089/index.html"));
		assertFalse(browse.isFinishing());
		assertTrue(click(web, "syvino://back"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browse).getResultCode());
		returnToShell();
		// After a cancelled result the launcher's WebView reloads its own index page.
		assertEquals("http://localhost:8089/index.html", Launch.lastUrl(shell));

		web = browse("http://localhost:8089/click.html");
		// In a plain browse session an fbconnect link finishes the activity with no result intent.
		assertTrue(click(web, "fbconnect://success#access_token=t"));
		assertTrue(browse.isFinishing());
		assertNull(shadowOf(browse).getResultIntent());
	}

	@Test
	public void signInGivesSuccessAndTheTokenFromFragmentOrQuery() {
		click(signIn(), "fbconnect://success#access_token=abc&expires_in=0");
		assertEquals("success", shadowOf(browse).getResultIntent().getStringExtra("result"));
		assertEquals("abc", shadowOf(browse).getResultIntent().getStringExtra("extra"));
		click(signIn(), "fbconnect://success?access_token=a%2Fb");
		assertEquals("a/b", shadowOf(browse).getResultIntent().getStringExtra("extra"));
		click(signIn(), "fbconnect://success?state&code=#access_token=abc&expires_in=");
		assertEquals("abc", shadowOf(browse).getResultIntent().getStringExtra("extra"));
	}

	@Test
	public void anotherHostGivesNoTokenAndAMalformedLinkNoResult() {
		click(signIn(), "fbconnect://cancel?access_token=abc");
		assertEquals("cancel", shadowOf(browse).getResultIntent().getStringExtra("result"));
		assertNull(shadowOf(browse).getResultIntent().getStringExtra("extra"));
		assertTrue(click(signIn(), "fbconnect://success#access_token=%"));
		assertTrue(browse.isFinishing());
		assertNull(shadowOf(browse).getResultIntent());
	}
}
