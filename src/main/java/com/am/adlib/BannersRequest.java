/*
 * Downloads the banner list on a background thread from the URL passed to execute. It reads the
 * response as text and hands it to JSONParser, whose result becomes the error flag. Back on the UI
 * thread, onPostExecute either reports missing data and falls back to the default banner, or
 * stores the JSON in shared preferences and starts the registered banner view when these are the
 * first banners. In both cases it clears Ad.request at the end.
 */
package com.am.adlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BannersRequest extends AsyncTask<String, Void, Boolean> {
	private Activity activity;
	private AdListener adListener;
	/**
	 * Both timeouts are in milliseconds, so 300000 is five minutes.
	 */
	private final int CON_TIMEOUT = 300000;
	private final int SO_TIMEOUT = 300000;
	private String jsonString;
	private boolean startBanner;

	protected BannersRequest(AdListener listener, Activity context) {
		adListener = listener;
		activity = context;
		startBanner = false;
	}
	
	protected Boolean doInBackground(String... str) {
		// Starts as true, so any exception before parsing ends returns an error.
		boolean error = true;
		
		InputStream is = null;
		BufferedReader reader = null;

		try {
			HttpGet request = new HttpGet(str[0]);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CON_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
			DefaultHttpClient client = new DefaultHttpClient(params);
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code != 200)
				throw new Exception("Banners request. Status code = " + code);
		
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			// ISO-8859-1 maps each byte to one char, so no byte fails to decode; line breaks are
			// rebuilt as "\n".
			reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder strBuilder = new StringBuilder();

			String line = null;
			while ((line = reader.readLine()) != null) {
				strBuilder.append(line + "\n");
			}
			
			// Checked before the response is parsed, so it records whether AdData had data before
			// this response.
			if(!AdData.getInstance().haveData())
				startBanner = true;

			jsonString = strBuilder.toString();

			JSONParser parser = new JSONParser();
			error = parser.parse(jsonString, adListener);

		} catch (Exception e) {
			adListener.handleError(0, e.toString());
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				adListener.handleError(0, e.toString());
			}

			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {
				adListener.handleError(0, e.toString());
			}

		}

		return error;
	}

	/**
	 * Runs on the UI thread. On error, the default banner is requested only if AdData still has no
	 * data. On success, a banner view is started only if one is registered and this response
	 * brought the first data.
	 */
	protected void onPostExecute(Boolean error) {
		super.onPostExecute(error);

		if(error) {
			adListener.handleNoData();
			if(!AdData.getInstance().haveData())
				adListener.handleDefaultBanner();
		} else {
			savePreferences(Ad.PREFS_FIELD, jsonString);
			if(startBanner && Ad.getInstance().getBannerWebView() != null) {
				Ad.getInstance().getBannerWebView().start();
			}
		}
		
		Ad.request = false;
	}
	
	private void savePreferences(String key, String value) {
		SharedPreferences prefs = activity.getSharedPreferences(Ad.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage before returning, here on the UI thread.
		editor.commit();
    }

}
