/*
 * Runs the whole launch once and checks nothing: it prints what it finds and writes a picture of
 * the screen. The native graphics mode gives the drawing real pixels. Control goes from the
 * launcher to the sign-in activity only if the launcher asked for a result, back through
 * receiveResult, then to the web view's page-finished callback, and only then is the ad looked up.
 */
package com.syvino.android.sororitylife;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tapjoy.ads.TapjoyAdView;
import com.tapjoy.common.bean.ads.TapjoyView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * The app's start in Robolectric, its host here (README: mvn -B test -Dtest=Start): the stand-in
 * server, the launcher through create, start and resume, the sign-in page's redirect handed to
 * BrowseURL, the page loaded and the ad in its box, and what the screen then holds, printed and
 * drawn to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the activity is built, so requests made during create, start and resume
		// reach it.
		StandInServer.start();
		JSShell shell = Robolectric.buildActivity(JSShell.class).setup().get();
		WebView web = shell.findViewById(R.id.webview);

		// This is null when the launcher started no activity for a result, and the sign-in branch
		// is then skipped.
		ShadowActivity.IntentForResult signIn = shadowOf(shell).getNextStartedActivityForResult();
		if (signIn != null) {
			BrowseURL browse = Robolectric.buildActivity(BrowseURL.class, signIn.intent).setup().get();
			System.out.println("sign-in page: " + shadowOf(browse.mWebView).getLastLoadedUrl());
			// A new random token on each run. BrowseURL's result code and intent are read back
			// after its client is shown this URL.
			String redirect = "fbconnect://success#access_token=" + UUID.randomUUID();
			shadowOf(browse.mWebView).getWebViewClient().shouldOverrideUrlLoading(browse.mWebView, redirect);
			// Hands that result to the launcher the way the platform would after the sign-in
			// screen closes.
			shadowOf(shell).receiveResult(signIn.intent, shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());
		}
		String page = shadowOf(web).getLastLoadedUrl();
		// Robolectric loads no page, so page-finished is called by hand with the last URL
		// requested.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		// The ad view is expected to be the second child (index 1) of the content frame.
		TapjoyView ad = AdsTest.await((TapjoyAdView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(1), TapjoyView.class);

		System.out.println("version: " + ((TextView) shell.findViewById(R.id.version)).getText());
		System.out.println("page: " + page);
		System.out.println("ad box: " + ad.getClickURL());
		System.out.println("bridge: " + JSShell.BRIDGE_NAME + " -> " + shadowOf(web).getJavascriptInterface(JSShell.BRIDGE_NAME));

		View root = shell.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. A width or height of 0 would make
		// createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// A relative path, so it resolves against the directory the test run starts in.
		File png = new File("target/launcher.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
