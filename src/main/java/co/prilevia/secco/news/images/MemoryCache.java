package co.prilevia.secco.news.images;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds decoded bitmaps by URL with a byte budget of a quarter of the maximum heap. It keeps a
 * running total of bitmap sizes and, on each put, evicts least recently accessed entries until the
 * total fits. All public operations are synchronized on this object.
 */
class MemoryCache {

	private final Map<String, Bitmap> cache;
	private long size;
	private long limit;

	MemoryCache() {
		// With accessOrder true, get moves an entry to the end, so iteration starts at the least
		// recently accessed entry.
		cache = Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
		size = 0;
		// Replaced straight away by setLimit below.
		limit = 1000000;
		// For example, a 256 MB maximum heap gives a 64 MB limit.
		setLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	private void setLimit(long new_limit) {
		limit = new_limit;
		Log.d("wiadomoscizpabianic", "MemoryCache will use up to " + (limit / 1024. / 1024.) + "MB");
	}

	/**
	 * A null key returns null without touching the map.
	 */
	synchronized Bitmap get(String key) {
		if (key == null)
			return null;
		Log.d("wiadomoscizpabianic", "MemoryCache get() " + key);
		try {
			if (!cache.containsKey(key))
				return null;
			return cache.get(key);
		} catch (NullPointerException nex) {
			Log.e("wiadomoscizpabianic", "MemoryCache get() NULL: " + nex.getMessage());
			return null;
		}
	}

	/**
	 * Removes the entry and subtracts its size.
	 */
	synchronized void delete(String key) {
		Log.d("wiadomoscizpabianic", "MemoryCache delete() " + key);
		try {
			size -= getSizeInBytes(cache.remove(key));
		} catch (NullPointerException nex) {
			Log.e("wiadomoscizpabianic", "MemoryCache delete() NULL: " + nex.getMessage());
		}
	}

	synchronized void put(String key, Bitmap bitmap) {
		Log.d("wiadomoscizpabianic", "MemoryCache put() " + key);
		try {
			// When a key is replaced, the old bitmap's size is subtracted first, so size stays the
			// sum over stored bitmaps.
			if (cache.containsKey(key))
				size -= getSizeInBytes(cache.get(key));
			cache.put(key, bitmap);
			size += getSizeInBytes(bitmap);
			checkSize();
		} catch (Throwable th) {
			Log.e("wiadomoscizpabianic", "MemoryCache put() NULL: " + th.getMessage());
		}
	}

	/**
	 * Runs inside put, which holds the lock that every access to the map takes.
	 */
	private void checkSize() {
		Log.d("wiadomoscizpabianic", "MemoryCache.checkSize(): cache limit=" + limit + " | size=" + size + " | length=" + cache.size());
		if (size <= limit)
			return;
		Log.i("wiadomoscizpabianic", "MemoryCache.checkSize(): cache size > limit");
		// Example: with a limit of 100 and a size of 130, and entries of 40, 50 and 40 from oldest
		// to newest, removing the first brings size to 90 and stops. A bitmap larger than the
		// limit by itself empties the whole cache, including the bitmap just put.
		Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
		// remove least recently used entries until the size is within the limit
		while (iter.hasNext()) {
			Map.Entry<String, Bitmap> entry = iter.next();
			Log.d("wiadomoscizpabianic", "MemoryCache.checkSize(): in the loop " + entry.getKey());
			size -= getSizeInBytes(entry.getValue());
			iter.remove();
			if (size <= limit)
				break;
		}
		Log.i("wiadomoscizpabianic", "MemoryCache: Clean cache. New size " + cache.size());
	}

	synchronized void clear() {
		try {
			cache.clear();
			// The total is reset together with the map so it keeps matching the contents.
			size = 0;
		} catch (NullPointerException nex) {
			Log.e("wiadomoscizpabianic", "MemoryCache clear() NULL: " + nex.getMessage());
		}
	}

	private long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null) return 0;
		// Row bytes include any padding. For example, a 1000-pixel-wide ARGB_8888 row is 4000
		// bytes, times 800 rows gives 3,200,000 bytes.
		long size = (long) bitmap.getRowBytes() * bitmap.getHeight();
		Log.d("wiadomoscizpabianic", "MemoryCache getSizeInBytes(): " + size);
		return size;
	}
}
