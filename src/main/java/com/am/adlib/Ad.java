package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide entry point kept as one instance. activity and rLayout are static and are replaced
 * by every start, resume and createBannerWebView call, so the most recent caller's activity is the
 * one used by networkCheck, loadPreferences and setContentView.
 */
public class Ad {
    public static final String ADLIB_VERSION = "1.6";
    private final String TAG = Ad.class.getName();
	protected static final String PREFS_NAME = "com.am.adlib.bannersData";
	protected static final String PREFS_FIELD = "data";
	protected static final String DEFAULT_BANNER_COMPANY = "AM";
	protected static final int DEFAULT_BANNER_ID = 0;
	private String url;
	protected static RelativeLayout rLayout;
	private BannerWebView bannerWebView;
	private Timer timer;
	protected static Ad instance = null;
	protected static Activity activity;
	protected static int n = 0;
	protected static boolean request = false;
	protected static boolean loadDefaultBanner = false;
	protected static boolean showDefaultBanner = false;
	protected static boolean loadBanner = false;
	protected static boolean sendStat = false;
	private int appID;
	private static int closingStartCounter = 1;
    private static int startCounter = 0;
    private static boolean applicationClosed = true;
	private static OnOff onoff;
	private static StatListener statListener;
	private AdListener adListener;
	
	protected Ad(Activity act, int appId) {
		Log.i("App ID", "appId = " + appId);

		appID = appId;
		url = "https://ads.example/global/" + appID + "/get";
		statListener = new Statistics(appID);
		adListener = new AdHandler(statListener);
		
		// Reads through the static activity, so start must assign activity before the constructor
		// runs, as both start overloads do.
		String savedData = loadPreferences();
		
		if (!savedData.equals("")) {
			Log.d(TAG, "have saved data");
			JSONParser parser = new JSONParser();
			// Saved data is parsed before the network fetch below, so AdData can already hold
			// banners while the request is in progress.
			parser.parse(savedData, adListener);
		} else Log.d(TAG, "no saved data");
		
		AdScreen.load(act);
		
		fetchBanners();

		// Fires every 50 s, starting 50 s after construction. Nothing cancels this timer, and it
		// sends only when the server enabled statistics and a network is present.
		new Timer().scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (AdData.getInstance().isSendStatistics()) {
					if (networkCheck()) statListener.onTimeToSendStat();
				}
			}
		}, 50000, 50000);
	}
	
	/**
	 * get instance
	 * @return instance of class Ad
	 */
	protected static Ad getInstance() {
		return instance;		
	}
	
	public static Ad start(Activity act) {
		// A null literal cannot match int, so this resolves to start(Activity, RelativeLayout).
		// The app id is then read from the manifest and rLayout becomes null.
		return start(act, null);
	}
		
	/**
	 * Function for determining start of application 
	 * @param act application's Activity
	 * @param appId application id
	 * @return Created instance or instance already existed
	 */
	public static Ad start(Activity act, int appId) {
		activity = act;
		// Only the first call creates the instance. Later calls just swap the activity, and their
		// appId is ignored.
		if (instance == null) instance = new Ad(act, appId);
		return instance;
	}
	
	/**
	 * Function for determining start of application 
	 * @param act application's Activity
	 * @param layout RelativeLayout of application where webview will be showed.
	 * @return Created instance or instance already existed
	 */
	public static Ad start(Activity act, RelativeLayout layout) {
		activity = act;
		rLayout = layout;
		if (instance == null) {
			int appId = getAppID(act);
			instance = new Ad(act, appId);
		}

		return instance;
	}

	/**
	 * Returns application id noted in AndroidManifest.xml file
	 * @param act application's activity
	 * @return application id
	 */
	private static int getAppID(Activity act) {
		try {
			ApplicationInfo ai = act.getPackageManager().
					getApplicationInfo(act.getPackageName(), 
							PackageManager.GET_META_DATA);
			// A missing key yields 0 from getInt rather than an exception. The catch covers only
			// the package lookup.
			return ai.metaData.getInt("com.am.adbanner.appId");
		} catch(PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"You must set the com.am.adbanner.appId" +
					" value in the AndroidManifest.xml file.");
		}
	}

	/**
	 * Reads saved banner data from SharedPreferences
	 * @return banners data if data exists. Else return empty string.
	 */
	private String loadPreferences() {
		SharedPreferences sPref = 
			activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sPref.getString(PREFS_FIELD, "");
	}

	/**
	 * Must be call from activity's function onStart
	 * @param act application's activity
	 */
	public static void onStart(Activity act) {
	    startCounter++;
	    // on runs only after an off, or on the very first start.
	    if (applicationClosed) on(act);	
	}
	
	/**
	 * Must be call from activity's function onStop
	 * @param act application's activity
	 */
	public static void onStop(Activity act) {
	    // Counts onStart calls so that switching activities does not report the app as stopped.
	    // Example: A.onStart (start=1, on), B.onStart (start=2), A.onStop (closing 1 != 2,
	    // closing=2), B.onStop (2 == 2, closing=3, off). off fires only when no onStart arrived
	    // since the previous onStop.
	    if (closingStartCounter != startCounter) {
	        closingStartCounter = startCounter;
	    } else {
	        closingStartCounter++;
	        off(act);
	    }
	}
	
	/**
	 * Sends request to server to notice that app is started
	 * @param act application's Activity
	 */
	public static void on(Activity act) {
	    Log.d("Ad", "Application ON");
	    applicationClosed = false;
		int appId = getAppID(act);
		onoff = new OnOff(appId);
		onoff.on();
	}
	
	/**
	 * Sends request to server to notice that app is stopped
	 * @param act application's Activity
	 */
	public static void off(Activity act) {	
	    Log.d("Ad", "Application OFF");
	    // Marked closed even when nothing is sent, so the next onStart sends on again.
	    applicationClosed = true;
		if (AdData.getInstance().isSendStatistics()) {
		    if (networkCheck()) {
		        // onoff is created in on, so off relies on an earlier on.
		        onoff.off(act);
		        statListener.onTimeToSendError();
		        statListener.onTimeToSendStat();
		    }
		}
	}
	
	/**
	 * Must be called from function onResume in activity if app is made by RelativeLayout
	 * @param a Activity
	 * @param layout RelativeLayout
	 */
	public static void resume(Activity a, RelativeLayout layout) {
		activity = a;
		rLayout = layout;
	}
	
	public BannerWebView getBannerWebView() {
		return bannerWebView;
	}
	
	protected void setBannerWebView(BannerWebView bwv) {
		bannerWebView = bwv;
	}
	
	public BannerWebView createBannerWebView(Activity act, ViewGroup vg) {
		activity = act;

		// The banner is wrapped in its own RelativeLayout so that the previous banner can be
		// removed along with its frame. The new banner is not stored here; setBannerWebView does
		// that.
		BannerWebView banner = new BannerWebView(activity, vg, adListener, statListener);
		banner.setParams();
		RelativeLayout frame = new RelativeLayout(activity);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		frame.addView(banner);
		
		if (bannerWebView != null) {
			ViewGroup parent = (ViewGroup)bannerWebView.getParent();
			// Removes the old banner's frame, not the banner itself, because the frame is what was
			// added to vg.
			vg.removeView(parent);
		}
		
		vg.addView(frame);
		return banner;
	}
	
	/**
	 * Creates new BannersRequest task where downloads banners from server 
	 */
	protected void fetchBanners() {
		// While request is true, further calls do nothing, so only one BannersRequest is started
		// at a time.
		if (!request) {
			if (networkCheck()) {
				Log.d(TAG, "SENDING REQUEST TO FETCH BANNERS");
				adListener.stopNoInternetTimer();
				request = true;
				new BannersRequest(adListener, activity).execute(url);
			} else {
		        adListener.handleNoInternet();
		    }
		}
	}
	
	/**
	 * Loads the current banner, or the default banner and a retry when there is no data
	 */
	protected void resumeBanner() {
		Log.d(TAG, "RESUME TIMER");
		// Cancelled first so that an earlier refresh timer cannot reload the banner on top of this
		// load.
		cancelTimer();
		
		if (AdData.getInstance().haveData()) {			
			bannerWebView.load();
		} else {
		    adListener.handleDefaultBanner();
		    if (networkCheck()) adListener.handleNoData();
		    else adListener.handleNoInternet();
		}
	}
	
	/**
	 * Stops timer for banner refresh 
	 */
	protected void stopBanner() { 
		cancelTimer();
	}
	
	/**
	 * Starts timer
	 * @param refreshRate time in foreground. when time exceeds, banner changes
	 */
	protected void startTimer(int refreshRate) {		
		Log.d(TAG, "START TIMER. TIME = " + refreshRate);
		cancelTimer();
		timer = new Timer();		
		// One-shot timer on a background Timer thread. n restarts at 0 when new data arrived,
		// otherwise it advances to the next slot.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Log.d(TAG, "BANNER VIEWING TIME OUT");
				if (AdData.getInstance().isNew()) {
					n = 0;
				} else n++;
				bannerWebView.load();
			}
			
		}, refreshRate);
	}

	/**
	 * Stops timer
	 */
	private void cancelTimer() {
		if (timer != null) {
			// A cancelled Timer cannot be rescheduled, so a new one is created in startTimer.
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Checks network connection
	 * @return true if network connection exists
	 */
	protected static boolean networkCheck() {
		ConnectivityManager cm = (ConnectivityManager) 
				activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A connection that is still being established also counts as available.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else return false;
	}
	
  /**
   * Adds view with appended activity's layout to activity 
   * @param id layout id
   */
  public void setContentView(int id) {
      ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT);

      View activityView = activity.getLayoutInflater().inflate(id, null, false);
      activityView.setLayoutParams(lParams);
      // rLayout must already be set by start(act, layout) or resume. The activity's own view is
      // placed inside rLayout, and rLayout becomes the content view.
      rLayout.addView(activityView);

      activity.setContentView(rLayout);
  }

  /**
   * Adds view with appended activity's view to activity 
   * @param v view
   */
  public void setContentView(View v) {
      ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT);

      v.setLayoutParams(lParams);
      rLayout.addView(v);

      activity.setContentView(rLayout);
  }

  /**
   * Adds view with appended activity's view to activity 
   * @param v GLSurfaceView
   */
  public void setContentView(GLSurfaceView v) {
      ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT);

      v.setLayoutParams(lParams);
      rLayout.addView(v);

      activity.setContentView(rLayout);
  }

  /**
   * Adds view with appended activity's view to activity 
   * @param v view
   * @param params created new layout params
   */
  public void setContentView(GLSurfaceView v, 
      FrameLayout.LayoutParams params) {
      ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT);

      v.setLayoutParams(lParams);
      rLayout.addView(v);

      // params apply to rLayout, while v itself always fills rLayout.
      activity.setContentView(rLayout, params);
  }
}
