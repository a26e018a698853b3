/*
 * Watches each page load of the banner view, and a 15-second timer stops a load that hangs. A
 * finished banner page is handed to the page script for its content check and the next switch is
 * scheduled, while a finished default banner counts an impression. Load errors report code 3 and
 * fall back to the default banner. Any link navigation counts a click and opens the URL in another
 * app. The static flags Ad.loadBanner, Ad.loadDefaultBanner and Ad.showDefaultBanner, set here and
 * in BannerWebView, tell which page is loading or shown.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Timer;
import java.util.TimerTask;

public class BannerWebViewClient extends WebViewClient {
	private StatListener statListener;
	private AdListener adListener;
	private Activity activity;
	/**
	 * Set by the timer task. The onPageFinished that follows the forced stopLoading then only
	 * clears it, so the next switch is not scheduled twice.
	 */
	private boolean timeout = false;
	private BannerWebView bannerWebView;
	private Timer timer;
	private final int WEBVIEW_TIMEOUT = 15 * 1000; // 15 sec
	
	public BannerWebViewClient(BannerWebView bwv, Activity context, AdListener listener, StatListener stat) {
		bannerWebView = bwv;
		adListener = listener;
		statListener = stat;
		activity = context;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		timer = new Timer();

		// The timer thread must not touch the WebView, so on expiry the stop and checkNext(true)
		// are posted to the UI thread.
		timer.schedule(new TimerTask() {
			public void run() {
				Log.e("WEBVIEW", "webview loading timer timeout");
				timeout = true;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						bannerWebView.stopLoading();
						BannerWebView.checkNext(true);
					}
				});
			}
		}, WEBVIEW_TIMEOUT);

		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		if(timeout) {
			timeout = false;
		} else {
			timer.cancel();
			
			if(Ad.loadBanner) {
				Log.i("WEBVIEW", "BANNER HAS LOADED");
				Ad.loadBanner = false;
				// Runs script in the page that passes the body markup to HTMLOUT.afterLoad in
				// BannerWebView.
				view.loadUrl("javascript:window.HTMLOUT.afterLoad(document.getElementsByTagName('body')[0].innerHTML);");
				// timeout is false in this branch, so the next switch uses the banner's
				// refresh-rate delay.
				BannerWebView.checkNext(timeout);
				
			} else if(Ad.loadDefaultBanner) {
				Log.i("WEBVIEW", "DEFAULT BANNER HAS LOADED");
				Ad.loadDefaultBanner = false;
				Ad.showDefaultBanner = true;
				
				statListener.onBannerImpressed(Ad.DEFAULT_BANNER_ID, Ad.DEFAULT_BANNER_COMPANY);
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		String message = "Couldn't load BANNER. Webview error code = " + errorCode + ". " + 
				"Failing URL = " + failingUrl + ". " + description;
		// If a banner fails, the error is reported, the default banner is requested and the cycle
		// moves on. If the default banner itself fails, both flags are cleared and the view is
		// blanked rather than retried.
		if(!Ad.loadDefaultBanner) {
			AdData data = AdData.getInstance();
			if(data.haveData()) {
				int bannerNumber = data.getBannerNumber(Ad.n);
				int id = data.getId(bannerNumber);
				adListener.handleError(id, 3, message);
				adListener.handleDefaultBanner();
			}
			BannerWebView.checkNext(timeout);
		} else {
			adListener.handleError(Ad.DEFAULT_BANNER_ID, 3, message);
			Ad.loadDefaultBanner = false;
			Ad.loadBanner = false;
			bannerWebView.loadUrl("about:blank");
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.d("WEBVIEW", "LOAD URL: " + url);
		AdData data = AdData.getInstance();
		
		// The click is credited to the default banner while it is shown, otherwise to the current
		// banner.
		if(!Ad.showDefaultBanner) {
			int bannerNumber = data.getBannerNumber(Ad.n);
			statListener.onBannerClicked(data.getId(bannerNumber), data.getCompany(bannerNumber));
		}
		else
			statListener.onBannerClicked(Ad.DEFAULT_BANNER_ID, Ad.DEFAULT_BANNER_COMPANY);

		// Returning true below keeps the WebView from loading the URL; it is opened through an
		// ACTION_VIEW intent instead.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		view.getContext().startActivity(i);

		return true;
	}
}
