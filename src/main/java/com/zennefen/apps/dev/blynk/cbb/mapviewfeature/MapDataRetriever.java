/*
 * Downloads a fixed outlet's floor data over HTTP GET on a background thread and hands the
 * response body text to an optional listener. A request or read failure is printed and replaced by
 * the string "error?", so the listener always gets a non-null string. The address is built from
 * three string fields. Any arguments given to execute are ignored.
 */
package com.zennefen.apps.dev.blynk.cbb.mapviewfeature;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class MapDataRetriever extends AsyncTask<String, String, String>{
	private String strWebservice = "http://mapservice.example/services/";
	private String outletFloorsCommandLink = "api/Outlet/outletfloors?OutletId=";
	private String CID = "YOUR_OUTLET_ID";
	private OnMapDataLoadedListener listener;
	@Override
	protected String doInBackground(String... params) {
		// The URL is the service root, then the command path, then the outlet id, joined without
		// separators.
		String webservice = strWebservice + outletFloorsCommandLink + CID;
		return getData(webservice);
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread. When no listener is set, the result is discarded.
		if(listener!=null)
			listener.update(result);
	}
	
	public void setOnMapDataLoadedListener(OnMapDataLoadedListener newListener){
		listener = newListener;
	}
	
	/**
	 * Blocks until the whole body is read, so it must not run on the main thread.
	 */
	public String getData(String params) {
		HttpParams httpParameters = new BasicHttpParams();

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				httpParameters, schemeRegistry);
		HttpClient hc = new DefaultHttpClient();

		String url = params;

		HttpGet get = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = hc.execute(get);
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// Happens when execute threw; the caller cannot tell this from a body that is literally
		// "error?".
		if (response == null)
			return "error?";

		HttpEntity responseEntity = response.getEntity();
		// Stays as the sentinel if the entity content cannot be opened or read.
		String res = "error?";
		try {
			res = convertStreamToString(responseEntity.getContent());
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e("", "" + e.getMessage());
		} catch (IOException e) {

			e.printStackTrace();
			Log.e("", "" + e.getMessage());
		}
		return res;
	}


	/**
	 * Reads line by line with the platform default charset and appends "\n" after each line. For
	 * example, "a\r\nb" becomes "a\nb\n". The stream is closed in finally even if reading fails
	 * partway.
	 */
	private String convertStreamToString(InputStream s) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(s));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
