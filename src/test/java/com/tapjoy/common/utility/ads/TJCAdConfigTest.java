/*
 * Tests the ad config's walk through its network list. Each nextNetwork(event) moves one entry
 * forward and says whether that entry serves the event. It also sets the provider name and copies
 * the entry's ids and campaign into the config. TJCAdUtility.getTapjoyAd turns the current
 * provider name into an ad object, or null. Before each test the singleton is released and fetched
 * again, so every test starts fresh with the same four entries.
 */
package com.tapjoy.common.utility.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tapjoy.ads.QuattroAds;
import com.tapjoy.ads.SmaatoAds;
import com.tapjoy.ads.TJCAds;
import com.tapjoy.common.bean.ads.AdNetworkClass;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TJCAdConfigTest {

	TJCAdConfig config;

	/**
	 * interval1 is the switch read for event 1 and interval2 the switch read for event 2.
	 */
	static AdNetworkClass net(String name, String campaign, int interval1, int interval2, String id1, String id2) {
		AdNetworkClass n = new AdNetworkClass();
		n.setAdLibraryName(name);
		n.setAdCampaignId(campaign);
		n.setEventInterval1(interval1);
		n.setEventInterval2(interval2);
		n.setAdNetworkGameID1(id1);
		n.setAdNetworkGameID2(id2);
		return n;
	}

	@Before
	public void setUp() {
		// Release comes first so that a previous test's index and copied ids are thrown away.
		TJCAdConfig.releaseTJCAdConfigInstance();
		config = TJCAdConfig.getTJCAdConfigInstance();
		List nets = new ArrayList();
		nets.add(net("tapjoyads", "tc", 1, 0, null, null));
		// The padded name is expected back trimmed.
		nets.add(net(" smaato ", "sc", 1, 1, "space", "pub"));
		nets.add(net("quattro", "qc", 1, 1, "qpub", "qsite"));
		// This entry's campaign is empty, so it is never shown.
		nets.add(net("other", "", 1, 1, null, null));
		config.setNetworkArrayList(nets);
	}

	@Test
	public void walkNamesEachEnabledNetworksAdClassAndCopiesItsIds() {
		// Puts the index back at the first entry before the walk.
		config.resetNetworkIndex();
		assertTrue(config.nextNetwork(1));
		assertTrue(TJCAdUtility.getTapjoyAd(config, RuntimeEnvironment.getApplication()) instanceof TJCAds);
		assertEquals("tc", config.getCampaignIDForTapjoyAds());
		// After the first walk step the event and sequence number are both 1, followed by that
		// entry's campaign.
		assertTrue(config.getTapjoyAdObjectParameters(null).endsWith("&EventID=1&EventSequenceNumber=1&AdCampaignID=tc"));

		assertTrue(config.nextNetwork(1));
		assertEquals("smaato", config.getAdProviderName());
		assertTrue(TJCAdUtility.getTapjoyAd(config, null) instanceof SmaatoAds);
		assertEquals("space", config.getSmaatoAdspace());
		assertEquals("pub", config.getSmaatoPublisherId());
		assertEquals("sc", config.getCampaignIdForSmaato());

		assertTrue(config.nextNetwork(1));
		assertTrue(TJCAdUtility.getTapjoyAd(config, null) instanceof QuattroAds);
		assertEquals("qpub", config.getQuattroPublisherId());
		assertEquals("qsite", config.getQuattroSiteId());
		assertEquals("qc", config.getCampaignIDForQuattro());

		// no campaign id: not shown, and its name gives no ad class
		assertFalse(config.nextNetwork(1));
		assertNull(TJCAdUtility.getTapjoyAd(config, null));
		// Past the last entry the walk returns false and the provider becomes "noAd".
		assertFalse(config.nextNetwork(1));
		assertEquals("noAd", config.getAdProviderName());
	}

	@Test
	public void networksOffForTheEventOrUnknownEventsGiveNoAd() {
		// Before any walk the campaign is empty, so the string ends with an empty AdCampaignID.
		assertTrue(config.getTapjoyAdObjectParameters(RuntimeEnvironment.getApplication()).endsWith("&AdCampaignID="));
		config.resetNetworkIndex();
		// The first entry has interval2 set to 0, so it fails for event 2.
		assertFalse(config.nextNetwork(2));
		assertEquals("noAd", config.getAdProviderName());
		assertNull(TJCAdUtility.getTapjoyAd(config, null));
		// The failed call still moved the index forward, so this call reaches the second entry,
		// which serves event 2.
		assertTrue(config.nextNetwork(2));
		config.resetNetworkIndex();
		// Event 6 matches no entry's switch, and afterwards the campaign id is empty.
		assertFalse(config.nextNetwork(6));
		assertEquals("", config.getAdCampaignIDforTapjoy());
	}
}
