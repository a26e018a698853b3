/*
 * Measures how long the app ran between on() and off() and reports that duration in whole seconds
 * to the statistics host's usage endpoint, along with the app id and a user id. Call on() first,
 * then off(activity). off() needs the activity to reach shared preferences. It loads the saved
 * user id, builds the request URL and starts a background task. When the task's response reports
 * success, the user id it returns replaces m_userID and is saved, so later reports carry it.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class OnOff {
	private int m_appID;
	private long startTime;
	private long endTime;
	private Activity m_activity;
	private int m_userID;
	/**
	 * Name of the private SharedPreferences file that holds the "user_id" int.
	 */
	public final static String PREFS_NAME = "com.am.adlib.userId";
	
	public OnOff(int app_id) {
		startTime = 0;
		m_appID = app_id;
	}
	
	/**
	 * commit() writes synchronously and runs on the UI thread here, because it is called from
	 * onPostExecute.
	 */
	private void savePreferences(String key, int currentValue) {
		SharedPreferences sp = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, currentValue);
		editor.commit();
	}
	
	private void loadPreferences() {
		SharedPreferences sp = m_activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when no id has been saved yet, so the first report sends user_id 0.
		m_userID = sp.getInt("user_id", 0); 
		
		Log.i("OnOff", "My USER ID: " + m_userID);
	}

	public void on() {
		startTime = System.currentTimeMillis();
	}
	
	public void off(Activity activity) {
		m_activity = activity;
		endTime = System.currentTimeMillis();
    	// Integer division truncates to whole seconds, e.g. 125400 ms elapsed logs 125.
    	Log.e("OnOff", "Working time = " + (int)((endTime - startTime)/1000));

    	// Must run before getUrl, because getJSONStr reads m_userID while building the query.
    	loadPreferences();
    	new sendGetUserId().execute(getUrl("off"));
	}
	
	private String getUrl(String on_off) {
		// The JSON text is URL-encoded so its braces, quotes and colons survive as a single query
		// value.
		return "https://" + Statistics.STATISTICS_HOST + "/usage?stats=" + URLEncoder.encode(getJSONStr());
	}

	private String getJSONStr() {
		String result = "";
		
		try {
			int working_time = (int)((endTime - startTime)/1000);
			JSONObject json = new JSONObject();
			json.put("app_id", m_appID);
			json.put("user_id", m_userID);
			json.put("time_on", working_time);
			// If any put throws, the empty initial string is returned and the query value is
			// empty.
			result = json.toString();
		} catch (Exception e) { }
		
		return result;
	}
	
	/**
	 * doInBackground runs on a worker thread, and onPostExecute receives its string on the UI
	 * thread.
	 */
	private class sendGetUserId extends AsyncTask<String, Void, String> {

	    protected String doInBackground(String... adUrl) {
	    	InputStream is = null;
	    	BufferedReader reader = null;
			HttpParams httpParameters;
	    	StringBuilder sb = new StringBuilder();

	    	try {
	    		HttpGet httpGet = new HttpGet(adUrl[0]);
	    		
	    		httpParameters = new BasicHttpParams();
	    		HttpConnectionParams.setConnectionTimeout(httpParameters, Statistics.CON_TIMEOUT);
	    		HttpConnectionParams.setSoTimeout(httpParameters, Statistics.SO_TIMEOUT);	    	
	    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		
	    		HttpResponse httpResponse = httpClient.execute(httpGet);
	    		HttpEntity httpEntity = httpResponse.getEntity();
	    		is = httpEntity.getContent();
	    		
	    		// Reads the body as ISO-8859-1 and re-adds a newline after every line it reads.
	    		reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	    		String line = null;
	    		while ((line = reader.readLine()) != null) {
	    			sb.append(line + "\n");
	    		}
	    	} catch (SocketTimeoutException e) {
	    		Log.e("OnOff", "Connection to receive userId time out"); 		
	    	} catch (Exception e) {
	    		Log.e("OnOff", "EXception");
	    		e.printStackTrace();
	    	} finally {
	    		if (reader != null) {
	    			try { reader.close(); } catch (Exception e) { } 
	    		}
	    		if (is != null) {
	    			try { is.close(); } catch (Exception e) { };
	    		}
	    	}
	    	// Returns whatever was read before any failure, or "" if nothing was read.
	    	return sb.toString(); 
	    }
    
	    @Override
	    protected void onPostExecute(String jsonStr) {
	    	super.onPostExecute(jsonStr);
	    	
	    	// An empty string means no response body arrived, so parsing is skipped.
	    	if (!jsonStr.equals("")) {
		    	try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					String result = jsonObj.getString("result");
					Log.i("OnOff", "result: " + result);
					// A missing "result" or "user_id" key throws JSONException, which is caught
					// below and leaves the stored id unchanged.
					if (result.equals("success")) {
						m_userID = jsonObj.getInt("user_id");
						Log.i("OnOff", "User ID: " + m_userID);
		    			savePreferences("user_id", m_userID);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
}
