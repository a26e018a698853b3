/*
 * Feeds hand-built JSON to JSONParser.parse and checks what AdData holds afterwards and which
 * AdListener methods were called. parse returns false when banners were kept and true otherwise. A
 * dynamic proxy records each listener call as its method name plus first argument, so calls
 * compare as one string. resetData clears the AdData singleton, which lives in a static field,
 * before each test.
 */
package com.am.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2's rules: JSONParser reads the server's JSON into AdData, which sorts the banners
 * and draws the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	private final List<String> calls = new ArrayList<String>();
	private final AdListener listener = (AdListener) Proxy.newProxyInstance(
			AdListener.class.getClassLoader(), new Class<?>[] { AdListener.class },
			(proxy, method, args) -> {
				calls.add(method.getName() + (args == null ? "" : " " + args[0]));
				return null;
			});

	@Before
	public void resetData() throws Exception {
		AdTestSupport.field(AdData.class, "instance").set(null, null);
	}

	private static String json(boolean active, String banners) {
		return "{\"active\":" + active + ",\"banners_update_rate\":10,\"statistics\":true,\"banners\":[" + banners + "]}";
	}

	private static String banner(int id, int refreshRate, int weight) {
		return "{\"id\":" + id + ",\"company\":\"C" + id + "\",\"text\":\"<a href='x'>" + id + "</a>\","
				+ "\"refresh_rate\":" + refreshRate + ",\"weight\":" + weight + "}";
	}

	@Test
	public void bannersAreSortedHeaviestFirstAndScheduledPastTheUpdateRate() {
		// Weights 1, 0 and 5 sort heaviest first to ids 3, 1, 2, as asserted below.
		String banners = banner(1, 3, 1) + "," + banner(2, 4, 0) + "," + banner(3, 2, 5);
		assertFalse(new JSONParser().parse(json(true, banners), listener));

		AdData data = AdData.getInstance();
		assertTrue(data.haveData());
		assertTrue(data.isSendStatistics());
		assertEquals(3, data.getId(0));
		assertEquals(1, data.getId(1));
		assertEquals(2, data.getId(2));

		int time = 0;
		for (int n = 0; n < data.getBannersArrayLength(); n++) {
			int banner = data.getBannerNumber(n);
			// Schedule entries are indexes into the sorted array; index 2 holds the weight-0
			// banner.
			assertTrue("weight 0 is never drawn: " + banner, banner == 0 || banner == 1);
			time += data.getRefreshRate(banner);
		}
		// The summed refresh rates must exceed banners_update_rate 10: drawing only index 0 at 2 s
		// needs six slots, 12 > 10.
		assertTrue(time > data.getUpdateTime());
		// A successful parse makes exactly one listener call.
		assertEquals("[stopNoDataTimer]", calls.toString());
	}

	@Test
	public void inactiveEmptyOrMalformedJsonLeavesNoData() {
		assertTrue(new JSONParser().parse(json(false, banner(1, 3, 1)), listener));
		assertTrue(new JSONParser().parse(json(true, ""), listener));
		assertFalse(AdData.getInstance().haveData());
		// The update rate is read even when no banners are kept.
		assertEquals(10, AdData.getInstance().getUpdateTime());
		// Neither an inactive answer nor an empty list calls the listener.
		assertTrue(calls.isEmpty());

		// Truncated JSON fails to parse and is reported through handleError with 1.
		assertTrue(new JSONParser().parse("{\"active\":true", listener));
		assertFalse(AdData.getInstance().haveData());
		assertEquals("[handleError 1]", calls.toString());
	}
}
