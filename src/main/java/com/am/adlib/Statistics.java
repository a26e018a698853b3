/*
 * Records ad banner requests, impressions and clicks as timestamped entries, and keeps counts of
 * error codes 0–4. Two timed callbacks turn this data into JSON reports. Each report is sent as a
 * URL-encoded GET query on a new thread, and the buffers are cleared once the send has been
 * started. Banner events are recorded only while AdData reports that statistics are enabled.
 * Errors are always counted. A failed send or a response other than "success" calls onError with
 * code 2 from the sending thread, so the failure is counted in the next error report.
 */
package com.am.adlib;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class Statistics implements StatListener{

	/**
	 * Host used by both this class and OnOff.
	 */
	protected final static String STATISTICS_HOST = "stats.example";
	
	/**
	 * Connection and socket-read timeouts in milliseconds, also used by OnOff.
	 */
	protected final static int CON_TIMEOUT = 30000;
	protected final static int SO_TIMEOUT  = 30000;
	
	private final String TAG = "STATISTICS";
	
	/**
	 * Each element is a one-entry map from banner id to event time in ms, so repeated events for
	 * the same banner stay as separate elements.
	 */
	private ArrayList<SparseArray<Long>> requestsList;
	private ArrayList<SparseArray<Long>> impressionsList;
	private ArrayList<SparseArray<Long>> clicksList;
	
	//counts for error codes 0 to 2; codes 3 and 4 are counted per banner
	private int[] countErrorCode = new int[3];
	/**
	 * Per-banner error counts for codes 3 and 4, keyed by banner id.
	 */
	private SparseIntArray errorCode_3_List;
	private SparseIntArray errorCode_4_List;
	
	
	private int appId;
	
	//==================================================
	//constructor
	//==================================================
	public Statistics(int app_id) {
		appId = app_id;
		
		requestsList = new ArrayList<SparseArray<Long>>();
		impressionsList = new ArrayList<SparseArray<Long>>();
		clicksList = new ArrayList<SparseArray<Long>>();

		errorCode_3_List = new SparseIntArray();
		errorCode_4_List = new SparseIntArray();
	}
	
	//==================================================
	//Listener methods 
	//==================================================
	@Override 
	public void onBannerRequested(int banner_id, String company) {
		if (AdData.getInstance().isSendStatistics()) {
			Log.i(TAG, "-------------- REQUEST --------------");
			SparseArray<Long> sp = new SparseArray<Long>();
			sp.put(banner_id, System.currentTimeMillis());
			requestsList.add(sp);
		}
	}
	
	@Override
	public void onBannerImpressed(int banner_id, String company) {
		if (AdData.getInstance().isSendStatistics()) {
			Log.i(TAG, "-------------- IMP --------------");
			SparseArray<Long> sp = new SparseArray<Long>();
			sp.put(banner_id, System.currentTimeMillis());
			impressionsList.add(sp);
		}
	}
	
	@Override
	public void onBannerClicked(int banner_id, String company) {
		if (AdData.getInstance().isSendStatistics()) {
			Log.i(TAG, "-------------- CLICK --------------");
			SparseArray<Long> sp = new SparseArray<Long>();
			sp.put(banner_id, System.currentTimeMillis());
			clicksList.add(sp);
		}
	}
	
	@Override
	public void onError(int banner_id, int code, String message) {
		// Codes 0–4 are counted. Code 5 and any other code are only logged.
		Log.e(TAG, "Error code " + code + ". Error: " + message);
		switch (code) {
		case 0: countErrorCode[0]++; break;
		case 1: countErrorCode[1]++; break;
		case 2: countErrorCode[2]++; break;
		case 3: 
			// SparseIntArray.get returns 0 for an absent key, so the first code-3 error for a
			// banner stores 1.
			errorCode_3_List.put(banner_id, errorCode_3_List.get(banner_id) + 1);
			break;
		case 4:
			errorCode_4_List.put(banner_id, errorCode_4_List.get(banner_id) + 1);
			break;
		case 5:
			break;
		}
	}
	
	@Override
	public void onTimeToSendError() {
		Log.i(TAG, "------- TIME TO SEND ERROR STATISCTICS ------- ");
		
		try {
			JSONObject jsonLog = new JSONObject();
			
			JSONArray errors = new JSONArray();
			JSONObject errorCode_3 = new JSONObject();
			JSONObject errorCode_4 = new JSONObject();	
			JSONArray errorCodeAr_3 = new JSONArray();
			JSONArray errorCodeAr_4 = new JSONArray();
			
			// Codes 0–2 are always emitted, even with a count of 0.
			for (int i = 0; i < 3; i++) {
				JSONObject errorCode = new JSONObject();
				errorCode.put("code", i);
				errorCode.put("count", countErrorCode[i]);
				errors.put(errorCode);
			}
			
			errorCode_3.put("code", 3);
			for (int i = 0; i < errorCode_3_List.size(); i++) {
				JSONObject banners = new JSONObject();
				int key = errorCode_3_List.keyAt(i);
				banners.put("banner_id", key);
				banners.put("count", errorCode_3_List.get(key));
				errorCodeAr_3.put(banners);
			}
			// The entries for codes 3 and 4 hold an "errors" array of banner_id/count objects, and
			// that array is empty when there were none.
			errorCode_3.put("errors", errorCodeAr_3);
			errors.put(errorCode_3);
			
			errorCode_4.put("code", 4);
			for (int i = 0; i < errorCode_4_List.size(); i++) {
				JSONObject banners = new JSONObject();
				int key = errorCode_4_List.keyAt(i);
				banners.put("banner_id", key);
				banners.put("count", errorCode_4_List.get(key));
				errorCodeAr_4.put(banners);
			}
			errorCode_4.put("errors", errorCodeAr_4);
			errors.put(errorCode_4);
			
			jsonLog.put("app_id", appId);
			jsonLog.put("errors", errors);
	
			sendError(jsonLog.toString());
			
			// Counters reset as soon as the send thread starts, not when the server confirms. A
			// failure in that send then increments code 2 in the fresh counters.
			countErrorCode[0] = 0;
			countErrorCode[1] = 0;
			countErrorCode[2] = 0;
			errorCode_3_List.clear();
			errorCode_4_List.clear();
			
			
			Log.e("STATISTICS", jsonLog.toString());
			
		} catch (Exception e) {}
	}
	
	@Override
	public void onTimeToSendStat() {
		Log.i(TAG, "------- TIME TO SEND STATISCTICS -------");
		
		AdData data = AdData.getInstance();
		
		try {
			// Without banner data nothing is sent, and the buffered events are kept for the next
			// call.
			if (data.haveData()) {
				long currentTime = System.currentTimeMillis();
				
				JSONObject jsonStat = new JSONObject();
				
				JSONArray banners = new JSONArray();
				
				ArrayList<Banner> bannersArray = data.getBanners();
				// One extra slot holds the default banner id and company, so events for the
				// default banner are reported too.
				int[] bannersId = new int[bannersArray.size()+1]; 
				String[] bannersCompany = new String[bannersArray.size()+1]; 
				
				//create new array with banners id 
				for (int i = 0; i < bannersArray.size(); i++) {
					bannersId[i] = bannersArray.get(i).getId();
					bannersCompany[i] = bannersArray.get(i).getCompany();
				}
				bannersId[bannersArray.size()] = Ad.DEFAULT_BANNER_ID;
				bannersCompany[bannersArray.size()] = Ad.DEFAULT_BANNER_COMPANY;
				
				// Each banner scans all three event lists in full. Events whose banner id matches
				// no banner here are not serialized, but they are still cleared afterwards.
				for (int j = 0; j < bannersId.length; j++){
						
					JSONArray requestJSONArray = new JSONArray();
					JSONArray impressionJSONArray = new JSONArray();
					JSONArray clickJSONArray = new JSONArray();
					
					JSONObject banner = new JSONObject();
					JSONObject statistics = new JSONObject();
					
					
					//REQUESTS 
					for(int i = 0; i < requestsList.size(); i++) {
						// Returns null when the element belongs to a different banner.
						Long time = requestsList.get(i).get(bannersId[j]);
						if (time != null) {
							// Reports age in whole seconds before currentTime, e.g. an event 4500
							// ms old becomes 4.
							int resTime = (int)((currentTime - time)/1000);
							requestJSONArray.put(resTime);
						} 
					}
					
					
					//IMPRESSIONS
					for(int i = 0; i < impressionsList.size(); i++) {
						Long time = impressionsList.get(i).get(bannersId[j]);
						if (time != null) {
							int resTime = (int)((currentTime - time)/1000);
							impressionJSONArray.put(resTime);
						} 
					}
					
					//CLICKS
					for(int i = 0; i < clicksList.size(); i++) {
						Long time = clicksList.get(i).get(bannersId[j]);
						if (time != null) {
							int resTime = (int)((currentTime - time)/1000);
							clickJSONArray.put(resTime);
						} 
					}
					
					statistics.put("requests", requestJSONArray);
					statistics.put("imps", impressionJSONArray);
					statistics.put("clicks", clickJSONArray);
					banner.put("banner_id", bannersId[j]);
					banner.put("company", bannersCompany[j]);
					banner.put("statistics", statistics);
					banners.put(banner);
				}

				jsonStat.put("app_id", appId);
				jsonStat.put("banners", banners);
		
				// Clearing follows the start of the send, so events recorded while the request is
				// in flight are kept only if they are added after the clear.
				sendStat(jsonStat.toString());
				
				requestsList.clear();
				impressionsList.clear();
				clicksList.clear();
				
				Log.e("STATISTICS", jsonStat.toString());
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Runs the request on a new thread and returns immediately. The reader and stream are fields
	 * of the Runnable so the finally block can close them.
	 */
	public void sendError(final String errorMsg) {
		new Thread(new Runnable() {
			InputStream is = null;
			BufferedReader reader = null;
					
			public void run() {
				// The whole error JSON travels URL-encoded in the "log" query parameter.
				String url = "https://" + STATISTICS_HOST + "/errors?log=" + URLEncoder.encode(errorMsg);
				try {
					HttpGet httpGet = new HttpGet(url);
					
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, CON_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);	    	
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpResponse httpResponse = httpClient.execute(httpGet);
		    		HttpEntity httpEntity = httpResponse.getEntity();
		    		is = httpEntity.getContent();

		    		reader = new BufferedReader(new InputStreamReader(is));
		    		StringBuilder sb = new StringBuilder();
		    		String line = null;
		    		// Lines are joined without separators, so a body of "success" followed by a
		    		// newline still matches.
		    		while ((line = reader.readLine()) != null) {
		    			sb.append(line);
		    		}
		    		String responce = sb.toString();
		    		// Any other body, including an empty one, is reported as a code-2 error.
		    		if (!responce.equals("success")) {
						onError(-1, 2, "Couldn't send error STATISTICS. Server responce: " + responce);
		    		} else {
		    			Log.e(TAG, "SEND ERROR STATISTICS. SERVER RESPONCE : SUCCESS");
		    		}

		    	} catch (SocketTimeoutException e) {
		    		onError(-1, 2, "Send error statistics time out");
		    	} catch (Exception e) {
		    		onError(-1, 2, e.toString());
		    	} finally {
		    		if (is != null) {
		    			try { is.close(); } catch (Exception  e) { onError(-1, 2, e.toString()); }
		    		}
		    		if (reader != null) {
		    			try { reader.close(); } catch (Exception e) { onError(-1, 2, e.toString()); }
		    		}
		    	}
			}
		}).start();	
	}
	
	/**
	 * Same request and response handling as sendError, but for the event report, sent to the
	 * statistics path in the "stats" parameter.
	 */
	private void sendStat(final String jsonStr) {
		new Thread(new Runnable() {
			InputStream is = null;
			BufferedReader reader = null;
					
			public void run() {
				String url = "https://" + STATISTICS_HOST + "/statistics?stats="+URLEncoder.encode(jsonStr);
		    	 	try {
		    	 		HttpGet httpGet = new HttpGet(url);
		    	 		HttpParams httpParameters = new BasicHttpParams();
		    	 		HttpConnectionParams.setConnectionTimeout(httpParameters, CON_TIMEOUT);
		    	 		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);	    	
		    	 		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		    	 		HttpResponse httpResponse = httpClient.execute(httpGet);
		    	 		HttpEntity httpEntity = httpResponse.getEntity();
		    	 		is = httpEntity.getContent();
		    		    
		    	 		reader = new BufferedReader(new InputStreamReader(is));
		    	 		StringBuilder sb = new StringBuilder();
		    	 		String line = null;
		    	 		while ((line = reader.readLine()) != null) {
		    	 			sb.append(line);
		    	 		}
		    	 		String responce = sb.toString();
		    	 		// A body other than "success" feeds a code-2 error back into this object
		    	 		// from the background thread.
		    	 		if (!responce.equals("success")) {
						onError(-1, 2, "Couldn't send STATISTICS. Server responce: " + responce);
		    		} else {
		    			Log.e(TAG, "SEND STATISTICS. SERVER RESPONCE : SUCCESS");
		    		}

		    	} catch (SocketTimeoutException e) {
		    		onError(-1, 2, "Send statistics time out");
		    	} catch (Exception e) {
		    		onError(-1, 2, e.toString());
		    	} finally {
		    		if (is != null) {
		    			try { is.close(); } catch (Exception  e) { onError(-1, 2, e.toString()); }
		    		}
		    		if (reader != null) {
		    			try { reader.close(); } catch (Exception e) { onError(-1, 2, e.toString()); }
		    		}
		    	}
			}
		}).start();	
	}
	
	
}
