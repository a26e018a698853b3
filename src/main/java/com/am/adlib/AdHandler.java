/*
 * Handles ad-loading outcomes reported through AdListener. Errors go to the StatListener. A
 * no-data or no-connection report schedules one delayed retry on a java.util.Timer. A
 * default-banner request loads a bundled HTML asset into the shared banner WebView on the UI
 * thread. The two timer fields are shared state: a non-null field means a retry is pending, each
 * task clears its own field after it runs, and the stop methods cancel and clear them.
 */
package com.am.adlib;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AdHandler implements AdListener {
	/**
	 * Delay in milliseconds for connection retries, and for data retries when no positive update
	 * time is set.
	 */
	private final int RETRY_TIME = 30 * 1000;
	private Timer noDataTimer = null;
	private Timer noInternetTimer = null;
    private StatListener statListener;	
    
    public AdHandler(StatListener statListener) {
        this.statListener = statListener;
    }
    
    @Override
    public void handleError(int code, String error) {
        // Errors not tied to a banner are reported with banner ID -1.
        handleError(-1, code, error);      
    }

    @Override
    public void handleError(int bannerID, int code, String error) {
        statListener.onError(bannerID, code, error);        
    }

    @Override
    public void handleDefaultBanner() {
        // Loading default banner.
        Log.d("AdListener", "LOADING DEFAULT BANNER");
        // The WebView is touched only inside runOnUiThread, and any exception from the asset load
        // is caught and logged instead of propagating.
        Ad.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Ad.loadDefaultBanner = true;
                    statListener.onBannerRequested(Ad.DEFAULT_BANNER_ID, Ad.DEFAULT_BANNER_COMPANY);
                    Ad.getInstance().getBannerWebView().loadUrl("file:///android_asset/default_banner.html");
                } catch (Exception e) {
                    Log.e("WEBVIEW", "YOU HAVEN'T default_banner.html FILE IN ASSETS");
                }   
            }
        });
    }
    
    @Override
    public void handleNoData() {
        Log.d("AdListener", "NO BANNERS DATA");
        
        // Checking banners on server every time in function of banners update rate
        if (noDataTimer == null) {
            // The update time is multiplied by 1000 into milliseconds, so 60 gives 60000; zero or
            // a negative value falls back to RETRY_TIME (30000).
            int update_rate = AdData.getInstance().getUpdateTime();
            int time;
            if (update_rate > 0) time = update_rate * 1000;
            else time = RETRY_TIME;
            // Calls made while a retry is pending are ignored, so at most one fetch is queued at a
            // time.
            noDataTimer = new Timer();
            noDataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Ad.getInstance().fetchBanners();
                    noDataTimer = null;
                }}, time);
        }
    }
    
    @Override
    public void handleNoInternet() {
        Log.d("AdListener", "NO INTERNET CONNECTION");
        
        // Checking internet connection
        if (noInternetTimer == null) {
            noInternetTimer = new Timer();
            noInternetTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Ad.getInstance().resumeBanner();
                    noInternetTimer = null;
                }
            }, RETRY_TIME);
        }
    }

    @Override
    public void stopNoDataTimer() {
        // Cancelling and nulling the timer lets the next handleNoData call schedule a fresh retry.
        if (noDataTimer != null) {
            noDataTimer.cancel();
            noDataTimer = null;
        }
        
    }

    @Override
    public void stopNoInternetTimer() {
        if (noInternetTimer != null) {
            noInternetTimer.cancel();
            noInternetTimer = null;
        }        
    }

}
