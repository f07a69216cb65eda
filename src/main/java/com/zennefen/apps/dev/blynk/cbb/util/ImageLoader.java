/*
 * Downloads one bitmap off the UI thread and delivers it to a listener. doInBackground fetches the
 * first URL into the bmp field, and onPostExecute then passes that field to the listener on the UI
 * thread. setListener must be called before execute(), because onPostExecute calls the listener
 * without checking it.
 */
package com.zennefen.apps.dev.blynk.cbb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader extends AsyncTask<String, String, String> {
	
	/**
	 * Hands the decoded image from the background thread to onPostExecute; the String result is
	 * not used to carry it.
	 */
	private Bitmap bmp;
	
	private final String TAG = ImageLoader.class.getName();
	
	@Override
	protected String doInBackground(String... urls) {
		// Only the first URL is used; extra arguments are ignored.
		bmp = getBitmapFromURL(urls[0]);
		return null;
	}
	
	public interface OnDoneLoadImageListener {
		public void update(Bitmap bmp);
	}
	
	private OnDoneLoadImageListener lis;
	
	public ImageLoader() {
		super();
	}
	
	public void setListener(OnDoneLoadImageListener l) {
		lis = l;
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Receives null when the download failed, the URL was skipped, or the data was not a
		// decodable image.
		lis.update(bmp);
	}

	public Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;
		try {
			Log.e("Util.ImageLoader", "loading src="+src);
			if(src.contains("http://") || src.contains("https://")) {
				URL url = new URL(src);
			    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			    connection.setDoInput(true);
			    connection.connect();
			    InputStream input = connection.getInputStream();
			    // decodeStream returns null when the stream is not a decodable image, and that
			    // null is returned as is.
			    bitmap = BitmapFactory.decodeStream(input);
			    Log.e("Bitmap","returned");
			}
		    return bitmap;
		    
		} catch (IOException e) {
		    e.printStackTrace();
		    Log.e(TAG, "e44"+e.getMessage());
		    return bitmap;
		}
	}
}
