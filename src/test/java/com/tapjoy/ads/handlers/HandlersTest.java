/*
 * Tests the XML and HTML response parsers. Each static buildResponse reads a stream and returns a
 * bean, a raw list of beans, or null when the input lacks what it needs or cannot be parsed.
 * Element text is expected back trimmed and numbers as ints. Robolectric is needed because the
 * connect parser writes the account into shared preferences through a Context.
 */
package com.tapjoy.ads.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapjoy.common.bean.ConnectReturnObject;
import com.tapjoy.common.bean.UserAccountObject;
import com.tapjoy.common.bean.ads.AdNetworkClass;
import com.tapjoy.common.bean.ads.AdOrderData;
import com.tapjoy.common.bean.ads.MobclixAdObject;
import com.tapjoy.common.bean.ads.SmaatoAdObject;
import com.tapjoy.common.bean.ads.TapjoyAdObject;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

	/**
	 * Encodes with the platform charset; every input here is ASCII.
	 */
	static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	@Test
	public void adOrderListsNetworksInOrderAndItsOrderData() {
		// The result is a raw List: index 0 holds the network entries in document order and index
		// 1 holds the order data. " c1 " comes back as "c1".
		List lst = GetAdOrderHandler.buildResponse(in("<GetAdOrder>"
				+ "<AdNetworkClass><AdLibraryName>tapjoyads</AdLibraryName><AdCampaignId> c1 </AdCampaignId>"
				+ "<EventInterval1>1</EventInterval1><CallAdShown>true</CallAdShown><CustomAd>TRUE</CustomAd></AdNetworkClass>"
				+ "<AdNetworkClass><AdLibraryName>smaato</AdLibraryName><AdNetworkGameID1>s1</AdNetworkGameID1>"
				+ "<EventInterval2>1</EventInterval2><CustomAd>true</CustomAd></AdNetworkClass>"
				+ "<AdOrderData><RotationTime>30</RotationTime><HasLocation>0</HasLocation></AdOrderData></GetAdOrder>"));
		List nets = (List) lst.get(0);
		assertEquals(2, nets.size());
		AdNetworkClass first = (AdNetworkClass) nets.get(0);
		assertEquals("tapjoyads", first.getAdLibraryName());
		assertEquals("c1", first.getAdCampaignId());
		assertEquals(1, first.getEventInterval1());
		assertTrue(first.isCallAdShown());
		// The first entry has "TRUE" and reads as false, while the second has "true" and reads as
		// true, so the flag is compared case-sensitively.
		assertFalse(first.isCustomAd());
		AdNetworkClass second = (AdNetworkClass) nets.get(1);
		assertEquals("s1", second.getAdNetworkGameID1());
		assertEquals(1, second.getEventInterval2());
		assertTrue(second.isCustomAd());
		AdOrderData order = (AdOrderData) lst.get(1);
		// RotationTime and HasLocation stay strings and are not parsed as numbers.
		assertEquals("30", order.getRotationTime());
		assertEquals("0", order.getHasLocation());
	}

	@Test
	public void adOrderWithErrorMessageOrBadXmlIsNull() {
		// An ErrorMessage element makes the whole result null even though a network entry was
		// already read. Truncated XML also gives null rather than an exception.
		assertNull(GetAdOrderHandler.buildResponse(in(
				"<GetAdOrder><AdNetworkClass><AdLibraryName>x</AdLibraryName></AdNetworkClass><ErrorMessage/></GetAdOrder>")));
		assertNull(GetAdOrderHandler.buildResponse(in("<GetAdOrder>")));
	}

	@Test
	public void tapjoyAdObjectDecodesItsBase64Image() throws Exception {
		byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		// The Image text is base64, and getImageStream must give back exactly the original bytes.
		// The spaces around ClickURL are trimmed.
		TapjoyAdObject ad = TapjoyAdObjectHandler.buildResponse(in("<TapjoyAdObject><ClickURL> http://h/c </ClickURL>"
				+ "<Image>" + Base64.getEncoder().encodeToString(image) + "</Image><OpenIn>Webview</OpenIn>"
				+ "<TicketsForConverting>3</TicketsForConverting><AdID>a7</AdID></TapjoyAdObject>"));
		assertEquals("http://h/c", ad.getClickURL());
		assertEquals("Webview", ad.getOpenIn());
		assertEquals(3, ad.getTicketsForConverting());
		assertEquals("a7", ad.getAdId());
		byte[] read = new byte[image.length];
		assertEquals(image.length, ad.getImageStream().read(read));
		assertArrayEquals(image, read);
		// A root element other than the expected one gives null.
		assertNull(TapjoyAdObjectHandler.buildResponse(in("<Other/>")));
	}

	@Test
	public void smaatoTakesLinkAndActionTarget() {
		// The image URL comes from the link text and the click URL from the action's target
		// attribute, and both are trimmed.
		SmaatoAdObject ad = SmaatoResponseHandler.buildResponse(in("<r><response><ads><ad>"
				+ "<link> http://h/img.png </link><action target=\" http://h/click \"/></ad></ads></response></r>"));
		assertEquals("http://h/img.png", ad.getImageURL());
		assertEquals("http://h/click", ad.getClickURL());
		assertNull(ad.getOpenIn());
		// A response with no ad element gives null.
		assertNull(SmaatoResponseHandler.buildResponse(in("<r/>")));
	}

	@Test
	public void connectResponseGivesAccountThenConnectObjectAndSavesAccount() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The account comes first in the list although it is second in the XML. Parsing also
		// stores TapPoints and CurrencyName under PREFS_NAME, which the two checks that follow
		// read back.
		List lst = ConnectReturnObjectHandler.buildResponse(in("<Resp>"
				+ "<ConnectReturnObject><WelcomeMessage>Hi</WelcomeMessage><PromptForCode>0</PromptForCode>"
				+ "<PrimaryColor>255</PrimaryColor><UnacceptedFriendChallenges>2</UnacceptedFriendChallenges></ConnectReturnObject>"
				+ "<UserAccountObject><TapPoints>42</TapPoints><PointsID>p</PointsID><CurrencyName>Gems</CurrencyName></UserAccountObject>"
				+ "</Resp>"), ctx);
		UserAccountObject acc = (UserAccountObject) lst.get(0);
		assertEquals(42, acc.getTapPoints());
		assertEquals("p", acc.getPointsID());
		assertEquals("Gems", acc.getCurrancyName());
		assertEquals(42, ctx.getSharedPreferences(UserAccountObject.PREFS_NAME, 0).getInt("TapPoints", 0));
		assertEquals("Gems", ctx.getSharedPreferences(UserAccountObject.PREFS_NAME, 0).getString("CurrencyName", null));
		ConnectReturnObject cr = (ConnectReturnObject) lst.get(1);
		assertEquals("Hi", cr.getWelcomeMessage());
		// A PromptForCode of 0 reads as false.
		assertFalse(cr.isPromptForCode());
		assertEquals(255, cr.getPrimaryColor());
		assertEquals(2, cr.getUnacceptedFriendChallenges());
	}

	@Test
	public void mobclixHtmlGivesImageAndClickUrl() {
		// a network stream: nothing said to be available, and a few bytes a read
		InputStream network = new FilterInputStream(in(
				"<html><a href=\"http://h/click\"><img src=\"http://h/i.gif\" alt=x></a></html>")) {
			@Override
			public int available() {
				// A parser that sized its buffer from available() would read nothing here.
				return 0;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// At most 7 bytes come back per read, so the roughly 80-character page takes about
				// a dozen reads. The parser must loop to end of stream.
				return super.read(b, off, Math.min(len, 7));
			}
		};
		MobclixAdObject ad = MobclixHtmlResponseHandler.buildResponse(network);
		// The click URL is the anchor's href and the image URL is the src of the img inside it.
		assertEquals("http://h/click", ad.getClickURL());
		assertEquals("http://h/i.gif", ad.getImageURL());
		// A body of only whitespace gives null.
		assertNull(MobclixHtmlResponseHandler.buildResponse(in("  ")));
	}

	@Test
	public void mobclixHtmlWithoutAWholeAnchorOrImageIsNull() {
		// Null cases: no anchor at all, an anchor that never closes, and an anchor with text but
		// no image.
		assertNull(MobclixHtmlResponseHandler.buildResponse(in("<html>no ad</html>")));
		assertNull(MobclixHtmlResponseHandler.buildResponse(in("<html><a href=\"http://h/click\">")));
		assertNull(MobclixHtmlResponseHandler.buildResponse(in("<a href=\"http://h/click\">text</a>")));
		// An img written with a trailing "/>" is also expected to give null.
		assertNull(MobclixHtmlResponseHandler.buildResponse(in("<a href=\"http://h/click\"><img src=\"http://h/i.gif\"/></a>")));
	}
}
