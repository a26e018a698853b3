/*
 * Shows one ad banner from AdData inside a transparent, non-scrolling WebView. load wraps the
 * current banner's markup in a small page and loads it on the UI thread. BannerWebViewClient then
 * runs script that passes the page body to HTMLOUT.afterLoad here, which checks it and counts an
 * impression, and it calls checkNext to schedule the next switch. Clicks are counted in
 * onCreateWindow here and in the client's shouldOverrideUrlLoading. setParams sizes the view to a
 * 320:50 box taken from the parent layout.
 */
package com.am.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class BannerWebView extends WebView {
	private AdListener adListener;
	/**
	 * Parent layout whose layout params size the banner in setParams; it may be null, which
	 * selects the default size.
	 */
	private ViewGroup viewGroup = null;
	private GestureDetector gestureDetector;
	private StatListener statListener;
	private Activity activity;
	/**
	 * Same object as this, kept so the anonymous Runnable in load can call WebView methods on it.
	 */
	private final BannerWebView bannerWebView;

	public BannerWebView(Activity activity, ViewGroup layout, AdListener listener, StatListener stat) {
		super(activity);
		viewGroup = layout;
		adListener = listener;
		statListener = stat;
		bannerWebView = this;
		this.activity = activity;
		init();
	}

	public void start() {
		// The view is registered before resuming, so the banner cycle has a view to load into.
		Ad.getInstance().setBannerWebView(this);
		Ad.getInstance().resumeBanner();
	}
	
	public void stop() {
		Ad.getInstance().stopBanner();
	}
	
	public void init() {
		getSettings().setAppCacheEnabled(false);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setSupportZoom(false);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setLoadsImagesAutomatically(true);
		// Multiple-window support is what makes WebView call onCreateWindow below for links that
		// open a new window.
		getSettings().setSupportMultipleWindows(true);
		getSettings().setJavaScriptEnabled(true);

		setScrollContainer(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setVerticalScrollbarOverlay(false);
		setBackgroundColor(Color.TRANSPARENT);

		setWebViewClient(new BannerWebViewClient(this, activity, adListener, statListener));

		setWebChromeClient(new WebChromeClient() {
			// Counts a click for the current banner, then hands a fresh WebView back through the
			// WebViewTransport carried in resultMsg. Sending the message lets WebView continue the
			// new-window load, and returning true reports the window as created.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				Log.i("WEBVIEW", "CREATE NEW WINDOW");
				AdData data = AdData.getInstance();
				int bannerNumber = data.getBannerNumber(Ad.n);
				statListener.onBannerClicked(data.getId(bannerNumber), data.getCompany(bannerNumber));

				WebView newWebView = new WebView(activity);
				addView(newWebView);

				WebView.WebViewTransport mWebViewTransport = (WebView.WebViewTransport) resultMsg.obj;
				mWebViewTransport.setWebView(newWebView);
				resultMsg.sendToTarget();

				removeAllViews();
				
				return true;
			}
		});

		// before Android 4.2 the page's script could reach any method of this object, getClass() too
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) addJavascriptInterface(new Object() {
			// Called by the script that BannerWebViewClient.onPageFinished runs, with the body's
			// innerHTML. When AdData has data, a body with none of "<a", "<img" or "<iframe" is
			// reported as error 4 and the default banner is requested. Otherwise the
			// default-banner flag is cleared and an impression is counted.
			@JavascriptInterface
			public void afterLoad(String html) {
				AdData data = AdData.getInstance();
				int bannerNumber = data.getBannerNumber(Ad.n);
				if(data.haveData()) {
					if (html.indexOf("<a") == -1 && html.indexOf("<img") == -1 && html.indexOf("<iframe") == -1) {
						adListener.handleError(data.getId(bannerNumber), 4, "Haven't A or IMG or IFRAME tags");
						Log.e("WEBVIEW", html);
						adListener.handleDefaultBanner();
					} else {
						Ad.showDefaultBanner = false;
						statListener.onBannerImpressed(data.getId(bannerNumber), data.getCompany(bannerNumber));
					}
				}
			}
		}, "HTMLOUT");

		// Consumes every scroll move, so the page cannot be dragged.
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

			public boolean onScroll(MotionEvent start, MotionEvent finish, float xMove, float yMove) {
				return true;
			}

		});

		// onDoubleTap returning true makes the detector consume the second tap's down event, so
		// WebView never sees the double tap.
		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			public boolean onSingleTapConfirmed(MotionEvent e) {
				return true;
			}

			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}

		});
	}

	/**
	 * Events the detector consumes stop here. All others, such as a plain tap's down and up, reach
	 * WebView, so links still work.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		if (gestureDetector.onTouchEvent(ev))
			return true;
		else
			return super.onTouchEvent(ev);
	}

	public void load() {
		// Without a connection nothing is loaded; the no-internet handler and the default banner
		// take over.
		if (Ad.networkCheck()) {
			adListener.stopNoInternetTimer();
			
			AdData data = AdData.getInstance();
			data.setIsNew(false); // banners now seen
			int bannerNumber = data.getBannerNumber(Ad.n);
			String text = solveAndroidBug(data.getText(bannerNumber));
			String meta = "<meta name=\"viewport\" content=\"user-scalable=no\"/>";
			final StringBuilder content = new StringBuilder();
			// The viewport meta with user-scalable=no keeps the page from zooming, and zero margin
			// and padding let the banner fill the view.
			content.append("<html><head>" + meta + "<head><body style=\"margin: 0; padding: 0\">");
			content.append(text);
			content.append("</body></html>");

			// WebView methods must run on the UI thread, so the load is posted there. The request
			// stat below is sent right after posting, usually before the page has loaded.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					bannerWebView.clearCache(true);
					// Set before loading so that BannerWebViewClient.onPageFinished treats the
					// finished page as a banner rather than the default banner.
					Ad.loadBanner = true;
					Log.i("WEBVIEW", "LOADING...");
					bannerWebView.loadData(content.toString(), "text/html; charset=UTF-8", "utf-8");
				}
			});
			
			statListener.onBannerRequested(data.getId(bannerNumber), data.getCompany(bannerNumber));
		} else {
			adListener.handleNoInternet();
			adListener.handleDefaultBanner();
		}
	}

	/**
	 * Schedules the next switch after the current banner has loaded or failed, and does nothing
	 * while AdData has no data. getData true, passed after a load timeout, waits 1000 ms.
	 * Otherwise the wait is the banner's refresh rate in seconds times 1000, so a rate of 30 gives
	 * 30000 ms. When Ad.n + 1 equals the banner count, new banners are fetched and Ad.n goes back
	 * to 0.
	 */
	public static void checkNext(boolean getData) {
		AdData data = AdData.getInstance();
		if(data.haveData()) {
			int size = data.getBannersArrayLength();
			int bannerNumber = data.getBannerNumber(Ad.n);

			Log.i("WEBVIEW", "CURRENT BANNER: " + (Ad.n + 1) + "/" + size + ". COMPANY: "
			+ data.getCompany(bannerNumber));

			if(getData)
				Ad.getInstance().startTimer(1000);
			else {
				int delay = data.getRefreshRate(bannerNumber) * 1000;
				Ad.getInstance().startTimer(delay);
			}

			if(Ad.n + 1 == size) {
				Ad.getInstance().fetchBanners(); // get new data
				Ad.n = 0; // all banners have shown
			}
		}
	}

	/**
	 * Percent-encodes the characters loadData would read as URL syntax in its data: ' becomes %27,
	 * # becomes %23 and % becomes %25, and every other character is kept. For example, "it's #1"
	 * becomes "it%27s %231". The extra 100 of capacity leaves room for some expansions before the
	 * builder grows.
	 */
	public static String solveAndroidBug(String text) {
		StringBuilder output = new StringBuilder(text.length() + 100);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			switch (c) {
				case '\'':
					output.append("%27");
					break;
				case '#':
					output.append("%23");
					break;
				case '%':
					output.append("%25");
					break;
				default:
					output.append(c);
					break;
			}
		}
		return output.toString();
	}

	/**
	 * Fits a 320:50 box to the parent's layout params and pins it bottom-centre in a
	 * RelativeLayout.
	 */
	public void setParams() {
		int width = 0;
		int height = 0;
		
		if(viewGroup != null) {
			ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
			
			// Match-parent and wrap-content are negative, so when width and height are both at or
			// below zero the default size is used.
			if(params.width <= 0 && params.height <= 0) {
				width = AdScreen.getDefaultWebViewWidth();
				height = AdScreen.getDefaultWebViewHeight();
			} else if(params.width >= 0 && params.height <= 0) {
				width = params.width;
				height = width * 50 / 320;
				if(height > AdScreen.getScreenHeight()) {
					height = AdScreen.getScreenHeight();
					width = height * 320 / 50;
				}
			} else if(params.width <= 0 && params.height >= 0) {
				height = params.height;
				width = height * 320 / 50;
				if(width > AdScreen.getScreenWidth()) {
					width = AdScreen.getScreenWidth();
					height = width * 50 / 320;
				}
			} else {
				width = params.width;
				height = width * 50 / 320;
				if(height > params.height) {
					height = params.height;
					width = height * 320 / 50;
				}
			}
		} else {
			width = AdScreen.getDefaultWebViewWidth();
			height = AdScreen.getDefaultWebViewHeight();
		}
		
		Log.i("WEBVIEW", "proportions = " + width + " x " + height);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		setLayoutParams(params);
	}
}
