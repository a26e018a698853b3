package com.am.adlib;

public interface AdListener {
    /**
     * Set default banner when receiving banners from server are incorrect
     */
    public abstract void handleDefaultBanner();
    /**
     * Checking banners on server every time in function of banners update rate. If Update_Rate
     * is not set - retry time is 30 seconds.
     */
    public abstract void handleNoData();
    /**
     * Checking internet connection every 30 seconds.
     */
    public abstract void handleNoInternet();
    
    public abstract void handleError(int code, String error);
    public abstract void handleError(int banner_id, int code, String error);
    
    public abstract void stopNoDataTimer();
    
    public abstract void stopNoInternetTimer();
}
