/*
 * Holds decoded bitmaps in memory by key, up to one eighth of the VM's maximum heap. Entries are
 * kept in access order and evicted oldest-first when a put pushes the byte total past that limit.
 * All methods synchronize on the instance, so pool threads and the main thread can share it.
 */
package com.zennefen.apps.dev.blynk.cbb.util.imageurl;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by key, least recently used first out once their bytes pass an eighth of
 * the heap.
 */
public class MemoryCache {

	private static String TAG = MemoryCache.class.getCanonicalName();

	/**
	 * The final true selects access order. Both get and put move an entry to the end, so iteration
	 * starts at the least recently used.
	 */
	private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
	/**
	 * Running total of getByteCount over the entries. put and clear keep it in step with the map.
	 */
	private long size = 0;
	private final long limit;

	public MemoryCache() {
		// Example: a 256 MB maximum heap gives a limit of 32 MB.
		limit = Runtime.getRuntime().maxMemory() / 8;
	}

	public synchronized Bitmap get(String id) {
		return cache.get(id);
	}

	public synchronized void put(String id, Bitmap bitmap) {
		Bitmap old = cache.put(id, bitmap);
		if (old != null) {
			// Replacing a key first subtracts the old bitmap's bytes, so the total doesn't count
			// both.
			size -= old.getByteCount();
		}
		size += bitmap.getByteCount();
		// Drops the least recently used bitmaps until the total fits, keeping at least the new one.
		Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
		// Example: limit 32 MB holding A and B at 12 MB each. Putting C at 12 MB gives 36 MB, so A
		// goes and 24 MB remain. A single bitmap over the limit stays as the only entry.
		while (size > limit && cache.size() > 1 && iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			size -= entry.getValue().getByteCount();
			iter.remove();
		}
		Log.i(TAG, "cache size=" + size + " length=" + cache.size());
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}
}
