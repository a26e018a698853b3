/*
 * Callback contract for banner events (request, impression, click, error) and argument-free
 * signals to send statistics or errors.
 */
package com.am.adlib;

public interface StatListener {
	 public void onBannerRequested(int banner_id, String company);
	 public void onBannerImpressed(int banner_id, String company);
	 public void onBannerClicked(int banner_id, String company);
	 public void onError(int banner_id, int code, String error);

	 public void onTimeToSendStat();
	 public void onTimeToSendError();
}
