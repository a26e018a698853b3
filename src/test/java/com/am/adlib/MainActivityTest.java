/*
 * Builds MainActivity through Robolectric so Ad starts as the app starts it, then plays the
 * browser engine by calling the banner's WebViewClient and HTMLOUT bridge directly. start() runs
 * create, start and resume, waits for the banner fetch, and takes the banner view and its client
 * from Ad. Tests then check placement, rotation timing, checks on the loaded body, clicks, content
 * view handling and the offline case, reading results from the ShadowWebView and from what
 * AdServer received. Each test begins with AdTestSupport.reset, since library state is static.
 */
package com.am.adlib;

import static com.am.adlib.AdTestSupport.afterLoad;
import static com.am.adlib.AdTestSupport.awaitFetch;
import static com.am.adlib.AdTestSupport.awaitReceived;
import static com.am.adlib.AdTestSupport.awaitStatistics;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import com.bririrel.daily_planner.MainActivity;

import adserver.AdServer;

/**
 * The banner's jobs, through the launcher activity as the app starts it; the WebView's
 * callbacks are called as the browser engine would call them.
 */
@RunWith(AdTestRunner.class)
public class MainActivityTest {
	/**
	 * The asset URL loaded when the library shows its own default banner.
	 */
	private static final String DEFAULT_BANNER = "file:///android_asset/default_banner.html";
	private ActivityController<MainActivity> controller;
	private BannerWebView banner;
	private WebViewClient client;

	@Before
	public void startAfresh() throws Exception {
		AdTestSupport.reset();
		controller = Robolectric.buildActivity(MainActivity.class);
	}

	private void start() throws Exception {
		controller.setup();
		awaitFetch();
		// The banner is taken from Ad, since MainActivity keeps its field private.
		banner = Ad.getInstance().getBannerWebView();
		client = shadowOf(banner).getWebViewClient();
	}

	private static String scheduled(int n) {
		AdData data = AdData.getInstance();
		// Passing the text through solveAndroidBug lets it be found in the HTML the banner loaded.
		return BannerWebView.solveAndroidBug(data.getText(data.getBannerNumber(n)));
	}

	private static int shownId() {
		// Ad.n is the schedule slot now shown.
		return AdData.getInstance().getId(AdData.getInstance().getBannerNumber(Ad.n));
	}

	/** Waits until the banner loads HTML other than the last, running the main looper. */
	private ShadowWebView.LoadData awaitNextLoad(ShadowWebView.LoadData last) throws Exception {
		// LoadData is compared by reference, so any new loadData call counts, even of the same
		// HTML.
		AdTestSupport.await("no next banner", () -> shadowOf(banner).getLastLoadData() != last);
		assertNotSame("no next banner", last, shadowOf(banner).getLastLoadData());
		return shadowOf(banner).getLastLoadData();
	}

	@Test
	public void startShowsTheFirstScheduledBannerAtTheBottomOverTheApp() throws Exception {
		start();

		assertEquals("/global/" + AdTestSupport.APP_ID + "/get ", AdServer.received.get(0));
		String html = shadowOf(banner).getLastLoadData().data;
		assertTrue(html, html.contains(scheduled(0)));
		// The loaded HTML must hold no single quote or '#'.
		assertFalse(html, html.contains("'") || html.contains("#"));

		ViewGroup content = controller.get().findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		// MainActivity's placeholder View is the ad layout's first child.
		assertEquals(View.class, layout.getChildAt(0).getClass());
		// The banner sits in a container whose parent is the ad layout.
		assertSame(layout, banner.getParent().getParent());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		// Width and height keep 320:50, e.g. width 640 gives height 100.
		assertEquals(params.width * 50, params.height * 320);
		assertTrue(params.width > 0);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
	}

	@Test
	public void aFinishedBannerGivesWayToTheNextAfterItsRefreshRate() throws Exception {
		start();
		ShadowWebView.LoadData first = shadowOf(banner).getLastLoadData();
		int refreshRate = AdData.getInstance().getRefreshRate(AdData.getInstance().getBannerNumber(0));

		long finished = System.currentTimeMillis();
		// A finished page makes the banner call the HTMLOUT bridge through a javascript: URL and
		// start its refresh wait.
		finishPage("about:blank");
		assertTrue(shadowOf(banner).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.afterLoad("));
		ShadowWebView.LoadData second = awaitNextLoad(first);
		// The next load waits at least the refresh rate, with 100 ms slack: a rate of 3 s needs
		// 2900 ms or more.
		assertTrue(System.currentTimeMillis() - finished >= refreshRate * 1000 - 100);
		assertEquals(1, Ad.n);
		assertTrue(second.data.contains(scheduled(1)));

		// what the 15 s page timeout calls: the next banner after 1 s
		BannerWebView.checkNext(true);
		assertTrue(awaitNextLoad(second).data.contains(scheduled(2)));
		// Pausing stops the rotation, so no timer outlives the test.
		controller.pause();
	}

	/** The engine's callbacks for a page that loads. */
	private void finishPage(String url) {
		client.onPageStarted(banner, url, null);
		client.onPageFinished(banner, url);
	}

	@Test
	public void theBodyOfALoadedBannerIsCheckedAndErrorsShowTheDefaultBanner() throws Exception {
		start();
		int shown = shownId();
		finishPage("about:blank");
		// Pausing stops the rotation, so the calls below act on this one banner.
		controller.pause();

		afterLoad(banner, "<a href='http://paper.example/'>ad</a>");
		// A body without a link makes the banner load the default banner.
		afterLoad(banner, "no link");
		assertEquals(DEFAULT_BANNER, shadowOf(banner).getLastLoadedUrl());
		finishPage(DEFAULT_BANNER);
		banner.load();
		client.onReceivedError(banner, -2, "host lookup", "http://paper.example/a.png");
		// A load error leaves the default banner loading again.
		assertTrue("default banner loading again", Ad.loadDefaultBanner);
		assertEquals(DEFAULT_BANNER, shadowOf(banner).getLastLoadedUrl());
		// Stopping the only activity sends the statistics and errors.
		controller.stop();

		// requests: the start may load the first banner twice, as the fetch and onResume race
		String counts = awaitStatistics();
		// The shown banner and the default banner, id 0 and last, each have one impression and no
		// click.
		assertTrue(counts, counts.matches(".*\\b" + shown + ": \\d+ 1 0,.* 0: \\d+ 1 0"));
		String errors = awaitReceived("/errors");
		assertTrue(errors, errors.contains("{\"code\":3,\"errors\":[{\"banner_id\":" + shown + ",\"count\":1}]}"));
		// Both error codes are counted once, against the shown banner.
		assertTrue(errors, errors.contains("{\"code\":4,\"errors\":[{\"banner_id\":" + shown + ",\"count\":1}]}"));
	}

	@Test
	public void aClickOpensTheLinkAndCountsForTheBannerShown() throws Exception {
		start();
		int shown = shownId();

		// A click opens an ACTION_VIEW intent for the link.
		client.shouldOverrideUrlLoading(banner, "http://paper.example/");
		Intent view = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://paper.example/", view.getDataString());
		finishPage("about:blank");
		controller.pause();
		// The default banner is now shown, so the next click counts for id 0.
		afterLoad(banner, "no link");
		finishPage(DEFAULT_BANNER);
		client.shouldOverrideUrlLoading(banner, "http://am.example/");
		controller.stop();

		String counts = awaitStatistics();
		// The shown banner has a click but no impression, since no linked body was handed over; id
		// 0 has one of each.
		assertTrue(counts, counts.matches(".*\\b" + shown + ": \\d+ 0 1,.* 0: \\d+ 1 1"));
	}

	/** The one view in the ad layout, which is the activity's content. */
	private View appView() {
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		// Ad.rLayout replaced the activity's content and holds only the app's view.
		assertSame(Ad.rLayout, content.getChildAt(0));
		assertEquals(1, Ad.rLayout.getChildCount());
		return Ad.rLayout.getChildAt(0);
	}

	@Test
	public void setContentViewPutsTheAppsViewIntoTheAdLayout() throws Exception {
		start();
		MainActivity activity = controller.get();
		Ad ad = Ad.getInstance();

		// Each resume gives a fresh empty layout; the inflated item's root is its text1 TextView.
		Ad.resume(activity, new RelativeLayout(activity));
		ad.setContentView(android.R.layout.simple_list_item_1);
		assertEquals(android.R.id.text1, appView().getId());

		View view = new View(activity);
		Ad.resume(activity, new RelativeLayout(activity));
		ad.setContentView(view);
		assertSame(view, appView());

		GLSurfaceView surface = new GLSurfaceView(activity);
		Ad.resume(activity, new RelativeLayout(activity));
		ad.setContentView(surface, new FrameLayout.LayoutParams(10, 10));
		assertSame(surface, appView());
		// The given layout params go to rLayout, not to the surface.
		assertEquals(10, Ad.rLayout.getLayoutParams().width);
	}

	@Test
	public void withoutNetworkTheDefaultBannerShowsAndNothingIsFetched() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		start();

		// With no network, start shows the default banner and AdServer receives nothing.
		assertEquals(DEFAULT_BANNER, shadowOf(banner).getLastLoadedUrl());
		assertTrue(AdServer.received.isEmpty());
	}
}
