/*
 * Maps each image URL to a fixed file under the app cache's "imageurl" folder and can empty that
 * folder. The same URL always yields the same file name, so a file written by one run is found by
 * the next. The folder is created in the constructor and again on each lookup, in case it was
 * removed in between.
 */
package com.zennefen.apps.dev.blynk.cbb.util.imageurl;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Downloaded images on disk, one file per URL, in the app's cache directory.
 */
public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		cacheDir = new File(context.getCacheDir(), "imageurl");
		cacheDir.mkdirs();
	}

	/** The file that holds (or will hold) the image of this URL. */
	public File getFile(String url) {
		cacheDir.mkdirs();
		try {
			// nameUUIDFromBytes builds a name-based (MD5) UUID from the URL's UTF-8 bytes. The
			// result is deterministic and contains only hex digits and dashes, so any URL gives a
			// valid file name.
			return new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes("UTF-8")).toString());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void clear() {
		// listFiles returns null when the folder is missing or unreadable. In that case there is
		// nothing to delete.
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
