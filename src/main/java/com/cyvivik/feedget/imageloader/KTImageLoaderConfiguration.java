/*
 * Holds the settings KTImageLoader.init consumes and copies into each loading request: size
 * limits, thread count, HTTP timeouts, caches and default display options. A Builder built from a
 * Context reads the screen metrics and finds the cache directory. build fills in a disk cache,
 * memory cache and default options when none were set, so these three are never null in a built
 * configuration.
 */
package com.cyvivik.feedget.imageloader;

import android.content.Context;
import android.util.DisplayMetrics;

import com.cyvivik.feedget.imageloader.cache.KTImageDiskCache;
import com.cyvivik.feedget.imageloader.cache.KTImageMemoryCache;
import com.cyvivik.feedget.imageloader.utils.KTStorageUtils;

import java.io.File;

public class KTImageLoaderConfiguration {
	/**
	 * Default for both limits is the larger screen dimension, e.g. a 720x1280 screen gives 1280
	 * for width and height.
	 */
	final int maxImageWidthForMemoryCache;
	final int maxImageHeightForMemoryCache;

	final int nbMaxThread;
	/**
	 * Timeouts are in milliseconds, 5000 by default.
	 */
	final int httpConnectionTimeout;
	final int httpReadTimeout;

	final KTImageMemoryCache memoryCache;

	final KTImageDiskCache diskCache;

	final KTDisplayImageOption defaultDisplayImageOptions;

	private KTImageLoaderConfiguration(Builder builder) {
		this.maxImageWidthForMemoryCache = builder.maxImageWidthForMemoryCache;
		this.maxImageHeightForMemoryCache = builder.maxImageHeightForMemoryCache;
		this.nbMaxThread = builder.nbMaxThread;
		this.httpConnectionTimeout = builder.httpConnectionTimeout;
		this.httpReadTimeout = builder.httpReadTimeout;

		this.memoryCache = builder.memoryCache;
		this.diskCache = builder.diskCache;

		this.defaultDisplayImageOptions = builder.defaultDisplayImageOptions;
	}

	public static KTImageLoaderConfiguration createDefault(Context context) {
		return new Builder(context).build();
	}

	public int getMaxImageWidthForMemoryCache() {
		return maxImageWidthForMemoryCache;
	}

	public int getMaxImageHeightForMemoryCache() {
		return maxImageHeightForMemoryCache;
	}

	public int getNbMaxThread() {
		return nbMaxThread;
	}

	public int getHttpConnectionTimeout() {
		return httpConnectionTimeout;
	}

	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public static class Builder {
		/**
		 * Passed as the capacity argument of KTImageMemoryCache when no memory cache is set.
		 */
		public static final int DEFAULT_MEMORY_CACHE_SIZE = 3000000;
		public static final int DEFAULT_NB_MAX_THREAD = 3;
		public static final int DEFAULT_HTTP_CONNECTION_TIMEOUT = 5 * 1000; // 5s
		public static final int DEFAULT_HTTP_READ_TIMEOUT = 5 * 1000; // 5s
		/**
		 * Relative name handed to KTStorageUtils.getCacheDirectory to place the default disk
		 * cache.
		 */
		public static final String DEFAULT_CACHE_DIRECTORY = "KTImageLoader/Cache";
		public static final float DEFAULT_CACHE_SIZE = 10 * 1024 * 1024; // 10 Mo

		/**
		 * Kept until build because the default disk cache directory is resolved from it.
		 */
		private Context context;

		int maxImageWidthForMemoryCache;
		int maxImageHeightForMemoryCache;

		int nbMaxThread = DEFAULT_NB_MAX_THREAD;
		int httpConnectionTimeout = DEFAULT_HTTP_CONNECTION_TIMEOUT;
		int httpReadTimeout = DEFAULT_HTTP_READ_TIMEOUT;

		KTImageMemoryCache memoryCache;

		KTImageDiskCache diskCache;

		KTDisplayImageOption defaultDisplayImageOptions;

		/**
		 * The context must be non-null; it is used at once for display metrics.
		 */
		public Builder(Context context) {
			this.context = context;

			// Both limits use the larger screen dimension so rotation is covered
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int maxSize = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
			maxImageWidthForMemoryCache = maxSize;
			maxImageHeightForMemoryCache = maxSize;
		}

		public Builder setMaxImageWidthForMemoryCache(int maxImageWidthForMemoryCache) {
			this.maxImageWidthForMemoryCache = maxImageWidthForMemoryCache;
			return this;
		}

		public Builder setMaxImageHeightForMemoryCache(int maxImageHeightForMemoryCache) {
			this.maxImageHeightForMemoryCache = maxImageHeightForMemoryCache;
			return this;
		}

		public Builder setNbMaxThread(int nbMaxThread) {
			this.nbMaxThread = nbMaxThread;
			return this;
		}

		public Builder setHttpConnectionTimeout(int httpConnectionTimeout) {
			this.httpConnectionTimeout = httpConnectionTimeout;
			return this;
		}

		public Builder setHttpReadTimeout(int httpReadTimeout) {
			this.httpReadTimeout = httpReadTimeout;
			return this;
		}

		/**
		 * Leaving this null, or setting null, makes build substitute
		 * KTDisplayImageOption.createDefault.
		 */
		public Builder defaultDisplayImageOption(KTDisplayImageOption imageOption) {
			this.defaultDisplayImageOptions = imageOption;
			return this;
		}

		/**
		 * A null cache here is replaced by the default at build time.
		 */
		public Builder setMemoryCache(KTImageMemoryCache cache) {
			this.memoryCache = cache;
			return this;
		}

		public Builder setDiskCache(KTImageDiskCache cache) {
			this.diskCache = cache;
			return this;
		}

		/**
		 * Defaults are written into the builder's own fields, so a second build call reuses the
		 * cache instances created by the first.
		 */
		public KTImageLoaderConfiguration build() {
			initDefaultValues();
			return new KTImageLoaderConfiguration(this);
		}

		private void initDefaultValues() {
			if (diskCache == null) {
				// The disk cache is created only when none was supplied, avoiding a directory
				// lookup for custom caches.
				File cacheDir = KTStorageUtils.getCacheDirectory(context, DEFAULT_CACHE_DIRECTORY);
				diskCache = new KTImageDiskCache(cacheDir);
			}
			if (memoryCache == null) {
				memoryCache = new KTImageMemoryCache(DEFAULT_MEMORY_CACHE_SIZE);
			}
			if (defaultDisplayImageOptions == null) {
				defaultDisplayImageOptions = KTDisplayImageOption.createDefault();
			}
		}
	}
}
