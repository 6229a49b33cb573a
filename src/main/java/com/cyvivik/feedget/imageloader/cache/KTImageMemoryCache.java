package com.cyvivik.feedget.imageloader.cache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Bitmaps kept by url within maxBytes (bytes of pixel data). When a put goes over the limit, the
 * least recently used bitmaps are dropped first, the new one included if it alone is too big.
 */
public class KTImageMemoryCache {
	private final int maxBytes;
	private int size = 0;

	// Access order: get and put move an entry to the end, so the eldest is the first iterated.
	private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

	public KTImageMemoryCache(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	public synchronized Bitmap get(String url) {
		return cache.get(url);
	}

	public synchronized void put(String url, Bitmap bmp) {
		Bitmap old = cache.put(url, bmp);
		if (old != null) {
			size -= sizeOf(old);
		}
		size += sizeOf(bmp);

		Iterator<Bitmap> it = cache.values().iterator();
		while (size > maxBytes && it.hasNext()) {
			size -= sizeOf(it.next());
			it.remove();
		}
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}

	private static int sizeOf(Bitmap bmp) {
		return bmp.getRowBytes() * bmp.getHeight();
	}
}
