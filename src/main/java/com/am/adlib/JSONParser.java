/*
 * Turns a JSON ad configuration into Banner objects and stores them in the shared AdData
 * singleton, together with the update rate, total weight and statistics flag. parse returns true
 * on failure: only an active feed with at least one banner returns false, and any exception is
 * passed to the listener with code 1.
 */
package com.am.adlib;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {
	
	protected boolean parse(String jsonString, AdListener listener) {
		boolean error = true; // error flag
		ArrayList<Banner> arrayBanners = new ArrayList<Banner>();
		int weightSum = 0;
		AdData data = AdData.getInstance();
		
		try {
			JSONObject jObj = new JSONObject(jsonString);
			
			boolean active = jObj.getBoolean("active");
			int banners_update_rate = jObj.getInt("banners_update_rate");
			// The update rate is stored even when the feed is inactive or lists no banners.
			data.setData(banners_update_rate);
			
			if(active) {
				boolean statistics = jObj.getBoolean("statistics");
				JSONArray JSONbanners = jObj.getJSONArray("banners");
			
				if (JSONbanners.length() > 0) {
					for (int i = 0; i < JSONbanners.length(); i++) {
						JSONObject JSONbanner = JSONbanners.getJSONObject(i);
						
						// Sums every banner's weight; for example, weights 2 and 3 give 5.
						weightSum += JSONbanner.getInt("weight");
		
						Banner banner = new Banner();
						banner.setText(JSONbanner.getString("text"));
						banner.setCompany(JSONbanner.getString("company"));
						banner.setRefresh_rate(JSONbanner.getInt("refresh_rate"));
						banner.setWeight(JSONbanner.getInt("weight"));
						banner.setId(JSONbanner.getInt("id"));
						
						arrayBanners.add(banner);
					}
					
					// Reached only after every banner has parsed without an exception.
					listener.stopNoDataTimer();
					
					data.setData(arrayBanners, banners_update_rate, weightSum, statistics);
					
					error = false; // no error
				}
			}
		} catch(Exception e) {
			listener.handleError(1, e.toString());
			error = true;
		}
		
		return error;
	}
}
