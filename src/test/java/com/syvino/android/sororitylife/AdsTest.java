/*
 * Robolectric tests of the ad library as JSShell adds it, run against a local server started in
 * setUp. setUp also drops the library's instance and installs a ProxySelector that records each
 * request path together with the thread it is made on. Tests serve XML built by network(), order()
 * and tapjoyAd(), launch the shell, and then call drain(), await() and awaitAdShown(). These let
 * the background tasks finish, run the main looper, and poll for views and AdShown reports. The
 * tests cover order caching, the rotation interval, each kind of network, clicks, the custom-ad
 * listener and retries.
 */
package com.syvino.android.sororitylife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qwapi.adclient.android.view.QWAdView;
import com.tapjoy.ads.TapjoyAdView;
import com.tapjoy.ads.TapjoyAds;
import com.tapjoy.ads.TapjoyCustomAdListener;
import com.tapjoy.ads.TapjoyWebView;
import com.tapjoy.common.bean.ads.CustomAdEvent;
import com.tapjoy.common.bean.ads.TapjoyView;
import com.tapjoy.common.utility.ads.TJCAdConfig;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The ad library as the launcher joins it, against the stand-in ad service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {

	/**
	 * The click link of the ad the server serves by default.
	 */
	static final String CLICK = StandInServer.BASE + "/click.html";

	StandInServer server;
	ProxySelector systemProxies;

	/** The path of each request the app makes, after "main " or "worker " for the thread it is made on. */
	final List<String> requests = new CopyOnWriteArrayList<String>();

	/**
	 * Counts the recorded requests whose path matches exactly after the thread prefix. For
	 * example, "worker /ads/AdShown" counts for "/ads/AdShown", but "worker /x/ads/AdShown" does
	 * not.
	 */
	int requestsFor(String path) {
		int n = 0;
		for (String r : requests) {
			n += r.endsWith(" " + path) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Both game IDs are fixed to id1 and id2, which aQuattroAdShowsTheSdksView reads back as the
	 * publisher ID and the site ID.
	 */
	static String network(String name, String campaign, boolean customAd) {
		return "<AdNetworkClass><AdLibraryName>" + name + "</AdLibraryName><AdCampaignId>" + campaign
				+ "</AdCampaignId><AdNetworkGameID1>id1</AdNetworkGameID1><AdNetworkGameID2>id2</AdNetworkGameID2>"
				+ "<EventInterval1>1</EventInterval1><CustomAd>" + customAd + "</CustomAd></AdNetworkClass>";
	}

	/**
	 * A null rotationTime leaves the RotationTime element out, so a test can check an order that
	 * has none.
	 */
	static String order(String rotationTime, String network) {
		return "<GetAdOrderResponse>" + network + "<AdOrderData>"
				+ (rotationTime == null ? "" : "<RotationTime>" + rotationTime + "</RotationTime>")
				+ "</AdOrderData></GetAdOrderResponse>";
	}

	static String tapjoyAd(String click, String openIn) {
		// Builds a single-ad response whose click link and OpenIn value can be set, the two parts
		// the click and rotation tests change.
		return "<TapjoyAdObject><ClickURL>" + click + "</ClickURL><Image>@BASE64:ads/ad.png@</Image><OpenIn>" + openIn
				+ "</OpenIn></TapjoyAdObject>";
	}

	/** Waits for the ad library's background tasks, then runs what they posted to the main thread. */
	static void drain() throws InterruptedException {
		// SERIAL_EXECUTOR runs its tasks one at a time and in order. So when this latch task runs,
		// every task queued before it has finished, and idling the main looper afterwards runs
		// whatever those tasks posted.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every instance a test drops, kept reachable for the whole run: the collector would otherwise
	 * finalize it later, and its finalize() would release the live instance's ad config.
	 */
	static final List<TapjoyAds> dropped = new ArrayList<TapjoyAds>();

	/** Drops the ad library's instance. */
	static void drop(Context ctx) throws InterruptedException {
		TapjoyAds ads = TapjoyAds.getTapjoyAdsInstance(ctx);
		dropped.add(ads);
		// finalize is called directly to release the instance, and drain then lets any work that
		// release queued finish.
		ads.finalize();
		drain();
	}

	/** Drops the ad library's instance, as the app's next start would find it. */
	static TapjoyAds freshAds(Context ctx) throws InterruptedException {
		drop(ctx);
		return TapjoyAds.getTapjoyAdsInstance(ctx);
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		// The server is started for each test but stopped only once, in stopServer; reset clears
		// whatever an earlier test served.
		server = StandInServer.start();
		server.reset();
		// Each test begins with no ad library instance, as on a fresh app start.
		drop(RuntimeEnvironment.getApplication());
		systemProxies = ProxySelector.getDefault();
		// HttpURLConnection asks the default ProxySelector about each URL it opens. So this
		// selector records every request and its thread, and NO_PROXY still connects directly.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				boolean main = Thread.currentThread() == Looper.getMainLooper().getThread();
				requests.add((main ? "main " : "worker ") + uri.getPath());
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void tearDown() {
		// The selector is restored after each test so the recording one does not outlive it.
		ProxySelector.setDefault(systemProxies);
		server.reset();
	}

	static TapjoyAdView box(JSShell shell) {
		// The content frame holds the shell's own layout at index 0 and, at index 1, the ad box
		// that JSShell adds with addContentView.
		return (TapjoyAdView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(1);
	}

	/** Waits up to 10 s for the box to show a view of the type. */
	static <T extends View> T await(TapjoyAdView box, Class<T> type) throws InterruptedException {
		// 200 tries with a 50 ms sleep give the 10 s limit. The main looper is idled on each try
		// so that posted view changes take effect.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (box.getChildCount() > 0 && type.isInstance(box.getChildAt(0))) {
				return type.cast(box.getChildAt(0));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the box");
	}

	void awaitAdShown(int count) throws InterruptedException {
		// Polls until at least count reports have arrived, then asserts the exact number, so extra
		// reports also fail the test.
		for (int i = 0; i < 200 && server.adShownCampaigns().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(count, server.adShownCampaigns().size());
	}

	static void assertBanner(TapjoyView ad, Context ctx) {
		// The drawable must measure 320 by 50 dp in pixels, for example 640 by 100 at a density of
		// 2.0, and its bitmap must not be recycled.
		float density = ctx.getResources().getDisplayMetrics().density;
		assertEquals((int) (320 * density), ad.getDrawable().getIntrinsicWidth());
		assertEquals((int) (50 * density), ad.getDrawable().getIntrinsicHeight());
		assertFalse(((BitmapDrawable) ad.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void theOrderIsSavedAndReadBackWhenTheServiceFailsAndItsRotationTimeIsInMs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TapjoyAds ads = freshAds(app);
		// After a fresh start, the order fetched from the service is saved as getAdOrder.xml,
		// exactly as it was served.
		drain();
		assertEquals(new String(Files.readAllBytes(new File("stubs/standin/www/ads/GetAdOrder.xml").toPath())),
				new String(Files.readAllBytes(app.getFileStreamPath("getAdOrder.xml").toPath())));
		// The box's interval is in milliseconds: 30000 here.
		assertEquals(30000, ((TapjoyAdView) ads.showAdBox(app, null, 1)).getIntervalInMilliSecs());

		// The order request is made to fail and the in-memory list is cleared, so the one network
		// found must come from the saved file.
		server.serve("/ads/GetAdOrder", null);
		TJCAdConfig.getTJCAdConfigInstance().setNetworkArrayList(null);
		ads = freshAds(app);
		drain();
		assertEquals(1, TJCAdConfig.getTJCAdConfigInstance().getNetworkArrayList().size());
		assertEquals(30000, ((TapjoyAdView) ads.showAdBox(app, null, 1)).getIntervalInMilliSecs());

		// A RotationTime that is not a number gives an interval of 0, and so does a missing one
		// below.
		server.serve("/ads/GetAdOrder", order("soon", network("tapjoyads", "c", false)));
		ads = freshAds(app);
		drain();
		assertEquals(0, ((TapjoyAdView) ads.showAdBox(app, null, 1)).getIntervalInMilliSecs());
		server.serve("/ads/GetAdOrder", order(null, network("tapjoyads", "c", false)));
		ads = freshAds(app);
		drain();
		assertEquals(0, ((TapjoyAdView) ads.showAdBox(app, null, 1)).getIntervalInMilliSecs());
	}

	@Test
	public void aBoxAskedForBeforeAndAfterTheOrderShowsTheTapjoyAdAndReportsIt() throws Exception {
		// hold the order's task back so that the launcher's box waits for it
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		JSShell shell = Launch.shell();
		// While the order task is held back, the box has no ad view yet.
		assertFalse(box(shell).getChildAt(0) instanceof TapjoyView);
		// Releasing the latch lets the order task, and the ad fetch that follows it, run.
		hold.countDown();
		drain();
		TapjoyView ad = await(box(shell), TapjoyView.class);
		assertBanner(ad, shell);
		assertEquals(CLICK, ad.getClickURL());
		awaitAdShown(1);
		assertEquals("tj-campaign-1", server.adShownCampaigns().get(0));

		// A second box, asked for once the order is in place, also shows an ad and reports it, for
		// two reports in all.
		TapjoyAdView second = (TapjoyAdView) TapjoyAds.getTapjoyAdsInstance(shell).showAdBox(shell, null, 1);
		await(second, TapjoyView.class);
		awaitAdShown(2);
	}

	@Test
	public void aPreloadedViewIsHandedOutWithItsAd() throws Exception {
		JSShell shell = Launch.shell();
		drain();
		await(box(shell), TapjoyView.class);
		awaitAdShown(1);
		// preloadAds fetches and reports an ad before any box asks for one, which is why the count
		// reaches 2 before showAdBox is called.
		TapjoyAds.getTapjoyAdsInstance(shell).preloadAds(shell, 1);
		awaitAdShown(2);
		shadowOf(Looper.getMainLooper()).idle();
		TapjoyAdView preloaded = (TapjoyAdView) TapjoyAds.getTapjoyAdsInstance(shell).showAdBox(shell, null, 1);
		// The box handed out is the preloaded one, and it already holds its ad.
		assertTrue(preloaded.isPreLoadCalled());
		assertTrue(preloaded.getChildAt(0) instanceof TapjoyView);
	}

	@Test
	public void aSmaatoAdShowsItsImageScaledToTheBanner() throws Exception {
		// The order names only the smaato network, and that service's URL is pointed at the test
		// server, so the ad must come from there.
		server.serve("/ads/GetAdOrder", order("30", network("smaato", "sm-1", false)));
		TJCAdConfig.getTJCAdConfigInstance().setSmaatoWebServiceURL(StandInServer.BASE + "/smaato");
		JSShell shell = Launch.shell();
		drain();
		TapjoyView ad = await(box(shell), TapjoyView.class);
		assertBanner(ad, shell);
		assertEquals(CLICK, ad.getClickURL());
		awaitAdShown(1);
		assertEquals("sm-1", server.adShownCampaigns().get(0));
	}

	@Test
	public void aQuattroAdShowsTheSdksView() throws Exception {
		server.serve("/ads/GetAdOrder", order("30", network("quattro", "q-1", false)));
		JSShell shell = Launch.shell();
		drain();
		await(box(shell), QWAdView.class);
		awaitAdShown(1);
		assertEquals("q-1", server.adShownCampaigns().get(0));
		// AdNetworkGameID1 and AdNetworkGameID2 from network() become the quattro publisher ID and
		// site ID.
		assertEquals("id1", TJCAdConfig.getTJCAdConfigInstance().getQuattroPublisherId());
		assertEquals("id2", TJCAdConfig.getTJCAdConfigInstance().getQuattroSiteId());
	}

	@Test
	public void afterTheRotationTimeTheBoxShowsTheNextAd() throws Exception {
		JSShell shell = Launch.shell();
		drain();
		TapjoyView first = await(box(shell), TapjoyView.class);
		awaitAdShown(1);
		server.serve("/ads/GetTapjoyAd", tapjoyAd(StandInServer.BASE + "/next.html", "Webview"));
		// Thirty seconds of looper time pass the 30000 ms interval and start the next fetch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		awaitAdShown(2);
		// A further 2.5 s of looper time lets the box swap to the next ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		TapjoyView next = await(box(shell), TapjoyView.class);
		assertNotSame(first, next);
		assertEquals(StandInServer.BASE + "/next.html", next.getClickURL());
		// both reports, of the first ad and of the next, leave the main thread free
		assertEquals(2, requestsFor("/ads/AdShown"));
		assertFalse(requests.contains("main /ads/AdShown"));
	}

	@Test
	public void aCustomAdNetworkCallsTheAppsListenerAndNothingBreaksWithout() throws Exception {
		server.serve("/ads/GetAdOrder", order("30", network("myads", "c-1", true)));
		JSShell shell = Launch.shell();
		drain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With a custom network and no listener, the launcher's box shows no ad view.
		assertFalse(box(shell).getChildAt(0) instanceof TapjoyView);

		final List<String> calls = new CopyOnWriteArrayList<String>();
		final List<Thread> startThread = new CopyOnWriteArrayList<Thread>();
		TapjoyCustomAdListener listener = new TapjoyCustomAdListener() {
			public boolean showCustomAd(CustomAdEvent event) {
				startThread.add(Thread.currentThread());
				calls.add("show " + event.getAdProvider() + " " + event.isCustomAdTimeElapsed());
				return true;
			}

			public boolean showCustomAdEnd(CustomAdEvent event) {
				calls.add("end " + event.getAdProvider() + " " + event.isCustomAdTimeElapsed());
				return true;
			}
		};
		final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on any thread are collected, so a throw in one of the library's threads shows
		// up in the assertion below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			shell.addContentView(TapjoyAds.getTapjoyAdsInstance(shell).showAdBox(shell, listener, 1),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The looper is advanced in 500 ms steps until the listener is first called.
			for (int i = 0; i < 200 && calls.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Thread.sleep(50);
			}
			// The first call starts the custom ad, with its time not yet elapsed, and it arrives
			// on the main thread.
			assertEquals("show myads false", calls.get(0));
			assertEquals(Looper.getMainLooper().getThread(), startThread.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", uncaught.toString());
		// the custom ad keeps its box until its time ends: no retry walks in between
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		// After 41 s of looper time, the end call arrives with its time elapsed.
		assertEquals("end myads true", calls.get(1));
		// Custom ads send no AdShown report.
		assertEquals(0, server.adShownCampaigns().size());
	}

	@Test
	public void aClickOpensTheAdsLinkInTheWebViewOrABrowser() throws Exception {
		JSShell shell = Launch.shell();
		drain();
		// Activities started so far are cleared, so awaitStarted sees only the one the click
		// starts.
		shadowOf(shell).clearNextStartedActivities();
		await(box(shell), TapjoyView.class).performClick();
		Intent open = awaitStarted(shell);
		// The default ad's link opens in the library's TapjoyWebView activity.
		assertEquals(TapjoyWebView.class.getName(), open.getComponent().getClassName());
		TapjoyWebView page = Robolectric.buildActivity(TapjoyWebView.class, open).setup().get();
		WebView web = page.findViewById(page.getResources().getIdentifier("webView", "id", page.getPackageName()));
		assertEquals(CLICK, shadowOf(web).getLastLoadedUrl());
		// Links followed inside that page load in the same WebView: the client returns true and
		// loads the URL itself.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandInServer.BASE + "/index.html"));
		assertEquals(StandInServer.BASE + "/index.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).setCanGoBack(true);
		// Back steps through the page's history while it can; once there is no history left, the
		// key does not call goBack again.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// With OpenIn set to Browser, a click starts an ACTION_VIEW intent for the link instead.
		server.serve("/ads/GetTapjoyAd", tapjoyAd(CLICK, "Browser"));
		TapjoyAdView other = (TapjoyAdView) TapjoyAds.getTapjoyAdsInstance(shell).showAdBox(shell, null, 1);
		await(other, TapjoyView.class).performClick();
		open = awaitStarted(shell);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(CLICK, open.getDataString());
	}

	static Intent awaitStarted(JSShell shell) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Intent started = shadowOf(shell).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	@Test
	public void withNoOrderFromTheServiceNorTheCacheAViewAsksAgainAfterFiveSeconds() throws Exception {
		JSShell shell = Launch.shell();
		drain();
		await(box(shell), TapjoyView.class);
		// The service fails, the saved file is deleted and the list is cleared, so a new box finds
		// no order anywhere.
		server.serve("/ads/GetAdOrder", null);
		shell.deleteFile("getAdOrder.xml");
		TJCAdConfig.getTJCAdConfigInstance().setNetworkArrayList(null);
		requests.clear();
		TapjoyAds.getTapjoyAdsInstance(shell).showAdBox(shell, null, 1);
		// About a second of real time, with the tasks drained, makes just one order request,
		// because the retry waits for looper time.
		for (int i = 0; i < 20; i++) {
			drain();
			Thread.sleep(50);
		}
		assertEquals(1, requestsFor("/ads/GetAdOrder"));
		// Five seconds of looper time then bring the second request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		drain();
		assertEquals(2, requestsFor("/ads/GetAdOrder"));
	}

	@Test
	public void whenEveryNetworkFailsItTriesAgainAfterFiveSeconds() throws Exception {
		// Every ad fetch fails, so the walk through the networks ends by posting a retry.
		server.serve("/ads/GetTapjoyAd", null);
		JSShell shell = Launch.shell();
		drain();
		// the failed walk posts its retry, the last task on the main thread
		long retryAt = SystemClock.uptimeMillis() + 5000;
		// Waits until the main looper has a task scheduled at least 5 s ahead, which is that
		// retry.
		for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < retryAt; i++) {
			Thread.sleep(50);
		}
		// Clearing what was served lets the retry succeed.
		server.reset();
		// At 4.9 s, even with extra real time for any fetch to finish, nothing has been reported
		// yet; the last 100 ms then brings the retry and its report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.adShownCampaigns().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitAdShown(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		await(box(shell), TapjoyView.class);
	}
}
