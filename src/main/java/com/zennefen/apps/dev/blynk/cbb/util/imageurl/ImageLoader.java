/*
 * Gets a bitmap for a view in up to three steps: a shared memory cache keyed by size and URL, a
 * per-URL file on disk, and finally an HTTP download into that file. The display methods record
 * which URL each view now wants and show the cached image or the placeholder at once. Any download
 * then runs on the thread pool. Both the pool task and the main-thread update check that record
 * again, so a view rebound to another URL never receives a stale image. getBitmap and
 * getImageParamsBasedOnImageRatio block and must not run on the main thread. clearCache empties
 * the memory cache, which every instance shares, and the file folder.
 */
package com.zennefen.apps.dev.blynk.cbb.util.imageurl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.zennefen.apps.dev.blynk.cbb.util.Flag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews, down-sampled to a required size, through a memory cache
 * and a file cache. Downloads run on a small shared pool; views are only touched on the main
 * thread, so the display calls may be made from any thread.
 */
public class ImageLoader {

	private static String TAG = ImageLoader.class.getCanonicalName();

	/**
	 * Static, so every ImageLoader instance reads and fills the same bitmaps. Keys combine
	 * requiredSize and URL.
	 */
	private static final MemoryCache memoryCache = new MemoryCache();

	/**
	 * At most five downloads run at once and the rest wait in the queue. Daemon threads never keep
	 * the process from exiting.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	// The URL each view was last asked to show; a late download for an older URL is dropped.
	private static final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final FileCache fileCache;
	private final Resources resources;
	private final Handler handler;

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
		resources = context.getResources();
		// Bound to the main looper, so anything posted here touches views on the UI thread,
		// whichever thread posts it.
		handler = new Handler(Looper.getMainLooper());
	}

	/** Shows the image at the screen width, the placeholder until it is there or when it fails. */
	public void displayImage(ImageView imageView, String url, int placeholderRes) {
		// Uses the screen width in pixels as requiredSize, so the image is down-sampled no further
		// than one screen across.
		display(imageView, url, placeholderRes, resources.getDisplayMetrics().widthPixels, false);
	}

	public void displayImage(ImageView imageView, String url, int placeholderRes, int requiredSize) {
		display(imageView, url, placeholderRes, requiredSize, false);
	}

	/** As displayImage, but the image becomes the view's background. */
	public void displayBackground(ImageView imageView, String url, int placeholderRes, int requiredSize) {
		display(imageView, url, placeholderRes, requiredSize, true);
	}

	private void display(final ImageView imageView, final String url, final int placeholderRes,
			final int requiredSize, final boolean background) {
		// Recorded before anything else. Work still pending for this view's previous URL then sees
		// a mismatch in isReused and drops its result.
		imageViews.put(imageView, url);
		// A null URL skips the cache, so the update below shows the placeholder.
		Bitmap bmp = url == null ? null : memoryCache.get(key(url, requiredSize));
		// Shows a cached bitmap, or the placeholder, right away. When already on the main thread
		// this runs synchronously and no posted frame passes with the old image.
		runOnMainThread(new ViewUpdater(imageView, url, bmp, placeholderRes, background));
		if (bmp != null || url == null) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The view may have been given another URL while this task waited in the queue.
				// Skipping here saves the download.
				if (isReused(imageView, url)) {
					return;
				}
				Bitmap bmp = getBitmap(url, requiredSize);
				// Posted even when bmp is null, so a failed load leaves the placeholder. The
				// ViewUpdater checks reuse once more on the main thread.
				handler.post(new ViewUpdater(imageView, url, bmp, placeholderRes, background));
			}
		});
	}

	/**
	 * Blocking: the image of the URL, decoded so that it is not much larger than requiredSize on
	 * either side. Null when it can't be downloaded or decoded.
	 */
	public Bitmap getBitmap(String url, int requiredSize) {
		if (url == null) {
			return null;
		}
		// Example: size 480 and URL u give the key "480:" followed by u. The same URL at 200 is a
		// separate entry.
		String key = key(url, requiredSize);
		Bitmap bmp = memoryCache.get(key);
		if (bmp != null) {
			return bmp;
		}
		// The file is per URL, not per size, so one download serves every requiredSize.
		File f = fileCache.getFile(url);
		// Decoding first reuses a file saved earlier. Download runs only when the file is missing
		// or can't be decoded.
		bmp = decodeFile(f, requiredSize);
		if (bmp == null && download(url, f)) {
			bmp = decodeFile(f, requiredSize);
		}
		if (bmp != null) {
			// Only successes are cached, so a failed URL is tried again on the next call.
			memoryCache.put(key, bmp);
		}
		return bmp;
	}

	/**
	 * Blocking: the image's own size under the keys Flag.IMAGE_HEIGHT and Flag.IMAGE_WIDTH, from
	 * which the callers size the view for their displayWidth. Null when the image can't be read.
	 */
	public Map<String, Integer> getImageParamsBasedOnImageRatio(String url, ImageView imageView, int displayWidth) {
		if (url == null) {
			return null;
		}
		File f = fileCache.getFile(url);
		// Reads only the header, no pixels. A missing or unreadable file leaves outWidth
		// non-positive, which triggers one download and a second read.
		BitmapFactory.Options o = decodeBounds(f);
		if (o.outWidth <= 0 && download(url, f)) {
			o = decodeBounds(f);
		}
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			Log.e(TAG, "no image size for " + url);
			return null;
		}
		Map<String, Integer> params = new HashMap<String, Integer>();
		params.put(Flag.IMAGE_HEIGHT, o.outHeight);
		params.put(Flag.IMAGE_WIDTH, o.outWidth);
		return params;
	}

	public void clearCache() {
		// The memory cache is static, so this clears it for every loader, not only this one.
		memoryCache.clear();
		fileCache.clear();
	}

	private static String key(String url, int requiredSize) {
		return requiredSize + ":" + url;
	}

	private boolean download(String url, File f) {
		HttpURLConnection conn = null;
		// The thread id in the temp name keeps two pool threads fetching the same URL from writing
		// into one file.
		File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Thirty seconds each for connecting and for every read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			int status = conn.getResponseCode();
			// Any status other than 200 counts as a failure and nothing is written.
			if (status != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "status " + status + " for " + url);
				return false;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
			} finally {
				os.close();
				is.close();
			}
			// The final name appears only after the whole body is written, so a decode never sees
			// a half-downloaded file. If the rename fails, the temp file is removed.
			if (!tmp.renameTo(f)) {
				tmp.delete();
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download failed for " + url + ": " + e);
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static BitmapFactory.Options decodeBounds(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// For a missing file no decode is attempted and outWidth stays 0. Callers treat any value
		// of zero or below as "no image".
		if (f.exists()) {
			BitmapFactory.decodeFile(f.getPath(), o);
		}
		return o;
	}

	/** Halves the image while both sides stay at least requiredSize. */
	private static Bitmap decodeFile(File f, int requiredSize) {
		BitmapFactory.Options bounds = decodeBounds(f);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		// Example: a 2000×1500 image with requiredSize 400. 1000 and 750 are both at least 400, so
		// scale becomes 2. At scale 2, 500 and 375 fail the test, so decoding uses scale 2 and
		// gives 1000×750.
		int scale = 1;
		// A requiredSize of zero or below skips the loop and decodes at full size.
		while (requiredSize > 0 && bounds.outWidth / scale / 2 >= requiredSize
				&& bounds.outHeight / scale / 2 >= requiredSize) {
			scale *= 2;
		}
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), o);
	}

	private static boolean isReused(ImageView imageView, String url) {
		// TextUtils.equals accepts nulls, so a view last given a null URL matches null. A view
		// with no entry at all counts as reused for any non-null URL.
		return !TextUtils.equals(imageViews.get(imageView), url);
	}

	private void runOnMainThread(Runnable r) {
		// Compares loopers to learn whether this thread is the main one. Only from another thread
		// is the update posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}

	/** Puts the bitmap, or the placeholder when there is none, on a view still meant for the URL. */
	private class ViewUpdater implements Runnable {
		private final ImageView imageView;
		private final String url;
		private final Bitmap bmp;
		private final int placeholderRes;
		private final boolean background;

		ViewUpdater(ImageView imageView, String url, Bitmap bmp, int placeholderRes, boolean background) {
			this.imageView = imageView;
			this.url = url;
			this.bmp = bmp;
			this.placeholderRes = placeholderRes;
			this.background = background;
		}

		@Override
		public void run() {
			// Checked again on the main thread, because the view can be rebound between the post
			// and this run.
			if (isReused(imageView, url)) {
				return;
			}
			if (background) {
				if (bmp != null) {
					// Passing resources lets the drawable take the screen density into account.
					imageView.setBackground(new BitmapDrawable(resources, bmp));
				} else {
					imageView.setBackgroundResource(placeholderRes);
				}
			} else if (bmp != null) {
				imageView.setImageBitmap(bmp);
			} else {
				imageView.setImageResource(placeholderRes);
			}
		}
	}
}
