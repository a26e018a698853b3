package com.am.adlib;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import adserver.AdServer;

/**
 * Starts the library afresh in each test: its state lives in static fields.
 */
class AdTestSupport {
	static final int APP_ID = 101;

	static void reset() throws Exception {
		AdServer.start();
		Ad ad = Ad.getInstance();
		// The old banner and its timers are stopped first; otherwise their callbacks run on the
		// next test's looper against reset state.
		if (ad != null) {
			ad.stopBanner();
			AdListener listener = (AdListener) field(Ad.class, "adListener").get(ad);
			listener.stopNoDataTimer();
			listener.stopNoInternetTimer();
		}
		Ad.instance = null;
		Ad.n = 0;
		Ad.request = false;
		Ad.loadBanner = Ad.loadDefaultBanner = Ad.showDefaultBanner = false;
		// These counters are private, so they are set by reflection. Usage sending in the next
		// test depends on them starting from these values.
		field(Ad.class, "closingStartCounter").set(null, 1);
		field(Ad.class, "startCounter").set(null, 0);
		field(Ad.class, "applicationClosed").set(null, true);
		// Null makes the next getInstance start without banners.
		field(AdData.class, "instance").set(null, null);
		// Cleared last, so requests from the stopped instance don't count in the next test.
		AdServer.received.clear();
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The stand-in's banners for the manifest's app id. */
	static String bannersFile() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/banners/" + APP_ID + ".json")), "UTF-8");
	}

	/** Runs the main looper until done holds, for 10 s at most. */
	static void await(String failure, BooleanSupplier done) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit. The looper runs after each sleep so that
		// results posted to it are delivered.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 200) fail(failure);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for the banners request and runs its onPostExecute on the main looper. */
	static void awaitFetch() throws Exception {
		// This returns at once when no fetch was started, as without network, since Ad.request is
		// then false.
		await("no answer to the banners request", () -> !Ad.request);
	}

	/** Waits until the stand-in has received a request on path; returns its JSON. */
	static String awaitReceived(String path) throws Exception {
		await("the stand-in received nothing on " + path, () -> received(path) != null);
		return received(path);
	}

	private static String received(String path) {
		// Iterating a synchronized list needs its lock, because the server's thread may add to it
		// meanwhile.
		synchronized (AdServer.received) {
			for (String request : AdServer.received) {
				// The space keeps "/errors" from matching a longer path with the same prefix. The
				// first match wins.
				if (request.startsWith(path + " ")) return request.substring(path.length() + 1);
			}
		}
		return null;
	}

	/**
	 * Hands the page body to the HTMLOUT bridge, as the banner's JavaScript does after a load;
	 * the browser engine (for apps that target Android 4.2 or later) calls only annotated methods.
	 */
	static void afterLoad(BannerWebView banner, String html) throws Exception {
		Object htmlOut = shadowOf(banner).getJavascriptInterface("HTMLOUT");
		Method afterLoad = htmlOut.getClass().getMethod("afterLoad", String.class);
		assertTrue("afterLoad is hidden from the page", afterLoad.isAnnotationPresent(JavascriptInterface.class));
		afterLoad.invoke(htmlOut, html);
	}

	/** Waits for the statistics sent; returns "requests imps clicks" counts of each banner id. */
	static String awaitStatistics() throws Exception {
		JSONArray banners = new JSONObject(awaitReceived("/statistics")).getJSONArray("banners");
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < banners.length(); i++) {
			JSONObject stats = banners.getJSONObject(i).getJSONObject("statistics");
			// For example, id 12 with one request and one impression gives "12: 1 1 0".
			counts.append(banners.getJSONObject(i).getInt("banner_id")).append(": ")
					.append(stats.getJSONArray("requests").length()).append(' ')
					.append(stats.getJSONArray("imps").length()).append(' ')
					.append(stats.getJSONArray("clicks").length()).append(i + 1 < banners.length() ? ", " : "");
		}
		return counts.toString();
	}
}
