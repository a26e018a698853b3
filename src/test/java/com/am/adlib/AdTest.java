/*
 * Runs the ad library against the local AdServer through Robolectric, checking the banner fetch
 * and its saved copy, the offline start, the statistics and errors sent, and the usage report.
 * Each test first calls AdTestSupport.reset, which clears the library's static state and the
 * server's received list, then builds a plain Activity to host Ad. Requests finish on other
 * threads, so tests wait with awaitFetch or awaitReceived, which idle the main looper until the
 * expected state or request shows up.
 */
package com.am.adlib;

import static com.am.adlib.AdTestSupport.APP_ID;
import static com.am.adlib.AdTestSupport.awaitFetch;
import static com.am.adlib.AdTestSupport.awaitReceived;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

/**
 * The library's jobs against the ad servers' stand-in, started as a host activity starts it.
 */
@RunWith(AdTestRunner.class)
public class AdTest {
	private Activity activity;

	@Before
	public void startAfresh() throws Exception {
		AdTestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void startFetchesTheManifestAppsBannersAndSavesThem() throws Exception {
		Ad.start(activity, new RelativeLayout(activity));
		awaitFetch();

		// The fetch carries no query, so its line in received is the path plus a trailing space; a
		// list of exactly one entry means start sent nothing else.
		assertEquals("[/global/" + APP_ID + "/get ]", AdServer.received.toString());
		AdData data = AdData.getInstance();
		assertTrue(data.haveData());
		// 12 is the id AdData puts first after sorting stubs/banners/101.json.
		assertEquals(12, data.getId(0));
		assertTrue(data.getBannersArrayLength() > 0);
		SharedPreferences prefs = activity.getSharedPreferences(Ad.PREFS_NAME, Context.MODE_PRIVATE);
		// The stored answer equals the banners file, which is what an offline start reads back.
		assertEquals(AdTestSupport.bannersFile(), prefs.getString(Ad.PREFS_FIELD, ""));
	}

	@Test
	public void anAppIdWithoutBannersLeavesNoDataAndReportsErrorCode0() throws Exception {
		// stubs/banners holds no file for app id 999, so AdServer answers 404.
		Ad.start(activity, 999);
		awaitFetch();

		assertFalse(AdData.getInstance().haveData());
		((StatListener) AdTestSupport.field(Ad.class, "statListener").get(null)).onTimeToSendError();
		// The trailing comma lets further error entries follow this one.
		assertTrue(awaitReceived("/errors").startsWith("{\"app_id\":999,\"errors\":[{\"code\":0,\"count\":1},"));
	}

	@Test
	public void aStartWithoutNetworkHasTheSavedBanners() throws Exception {
		activity.getSharedPreferences(Ad.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Ad.PREFS_FIELD, AdTestSupport.bannersFile()).commit();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// No awaitFetch: with no network, start must already have the data when it returns.
		Ad.start(activity, new RelativeLayout(activity));

		assertTrue(AdData.getInstance().haveData());
		assertEquals(12, AdData.getInstance().getId(0));
		assertFalse(Ad.request);
		assertTrue(AdServer.received.isEmpty());
	}

	@Test
	public void offSendsTheCountedStatisticsAndErrors() throws Exception {
		RelativeLayout layout = new RelativeLayout(activity);
		Ad ad = Ad.start(activity, layout);
		awaitFetch();
		ad.setContentView(new View(activity));
		BannerWebView banner = ad.createBannerWebView(activity, layout);
		Ad.onStart(activity);
		banner.start();
		// Slot 0 of the schedule is the banner start shows; the impression and click below count
		// against its id.
		int shown = AdData.getInstance().getId(AdData.getInstance().getBannerNumber(0));
		AdTestSupport.afterLoad(banner, "<a href='x'>ad</a>");
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://paper.example/");
		AdTestSupport.afterLoad(banner, "no tags");
		// Stopping the only started activity sends the statistics and errors.
		Ad.onStop(activity);

		String counts = AdTestSupport.awaitStatistics();
		for (int id : new int[] { 11, 12, 13 }) {
			// Only the shown banner has one request, one impression and one click; the others have
			// none.
			assertTrue(counts, counts.contains(id + (id == shown ? ": 1 1 1" : ": 0 0 0")));
		}
		// The last entry, id 0, has one request and no impression or click.
		assertTrue(counts, counts.endsWith("0: 1 0 0"));
		assertTrue(awaitReceived("/errors").contains("{\"code\":4,\"errors\":[{\"banner_id\":" + shown + ",\"count\":1}]}"));
	}

	@Test
	public void usageIsSentWhenTheLastActivityStopsWithTheSavedUserId() throws Exception {
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		Ad.start(activity, new RelativeLayout(activity));
		awaitFetch();

		Ad.onStart(activity);
		// Two started activities test that the library counts them before treating the app as
		// closed.
		Ad.onStart(second);
		Ad.onStop(activity);
		// After the first stop only one "Ad" log line exists, so nothing was sent while second is
		// still started.
		assertEquals("only Application ON", 1, ShadowLog.getLogsForTag("Ad").size());
		Ad.onStop(second);
		JSONObject usage = new JSONObject(awaitReceived("/usage"));
		assertEquals(APP_ID, usage.getInt("app_id"));
		// No id is saved yet, so 0 goes out and AdServer answers with a new one from newUserId.
		assertEquals(0, usage.getInt("user_id"));

		SharedPreferences prefs = activity.getSharedPreferences(OnOff.PREFS_NAME, 0);
		// The returned id is saved off the main thread, so the test polls for it.
		AdTestSupport.await("no user id saved", () -> prefs.getInt("user_id", 0) != 0);
		int userId = prefs.getInt("user_id", 0);
		assertTrue(userId > 0);
		AdServer.received.clear();
		Ad.onStart(second);
		Ad.onStop(second);
		// The second session sends the saved id, and AdServer echoes it instead of making another.
		assertEquals(userId, new JSONObject(awaitReceived("/usage")).getInt("user_id"));
	}
}
