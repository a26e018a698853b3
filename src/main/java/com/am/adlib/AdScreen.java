package com.am.adlib;

import android.app.Activity;
import android.util.DisplayMetrics;

public class AdScreen {
	private static int screenWidth;	
	private static int screenHeight;
	private static int scale;  // 100 * pixels per dp
	private static int defaultWebViewWidth;
	private static int defaultWebViewHeight;
	
	/**
	 * Save default screen resolution
	 * @param activity current activity
	 */
	protected static void load(Activity activity) {
	   
		DisplayMetrics display = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(display);
		
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;
		scale = (int) (100 * display.density);
		
		if (screenWidth <= screenHeight) {
			defaultWebViewWidth = screenWidth;
			defaultWebViewHeight = screenWidth * 50 / 320;
		} else {
			defaultWebViewWidth = screenHeight;
			defaultWebViewHeight = screenHeight * 50 / 320;
		}
	}
	
	/**
	 * Current screen width resolution
	 * @return width
	 */
	protected static int getScreenWidth() {
		return screenWidth;		
	}
	
	/**
	 * Current screen height resolution
	 * @return height
	 */
	protected static int getScreenHeight() {
		return screenHeight;		
	}
	
	/**
	 * get scale by which dp converts in pix.
	 * Return scale = 100 * pixels / dp
	 * @return scale
	 */
	protected static int getScale() {
		return scale;
	}
	
	protected static int getDefaultWebViewWidth() {
		return defaultWebViewWidth;		
	}
	
	protected static int getDefaultWebViewHeight() {
		return defaultWebViewHeight;		
	}
}
