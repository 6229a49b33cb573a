/*
 * Runs the image loader as one shared instance that must be given a configuration through init
 * before displayImage or getImage, which throw otherwise. Each request first looks up the url in
 * the configured memory cache and, on a hit with a non-recycled bitmap, shows or returns it at
 * once. On a miss it shows the stub or clears the view, tells the listener loading started, and
 * packs the url, target, options, caches, size limits and timeouts into a KTImageLoadingInfo that
 * is queued as a KTImageOperation on the queue made by init. stop cancels queued operations and
 * the clear methods empty the caches held by the configuration.
 */
package com.cyvivik.feedget.imageloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cyvivik.feedget.KTIComponentInfos;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

public class KTImageLoader implements KTIComponentInfos {
	final static String TAG = "KTImageLoader";
	final static String COMPONENT_VERSION = "KTImageLoader 2.1.1";
	final static String DATE_LAST_BUILD = "07/02/2012";
	final static String DESCRIPTION = COMPONENT_VERSION + " @ " + DATE_LAST_BUILD;
	final static String ERROR_INIT_NULL_CONFIG = "KTImageLoader must be init with configuration not null";
	final static String ERROR_NOT_INIT = "KTImageLoader must be init with configuration before using";

	/**
	 * Volatile so a thread passing the unlocked check in getInstance sees a fully constructed
	 * instance.
	 */
	static volatile KTImageLoader sInstance;
	KTImageLoaderConfiguration configuration;
	KTOperationQueue operationQueue;
	/**
	 * Static so the constructor can push the current flag to KTOperationQueue, and setDebugMode
	 * updates both.
	 */
	static boolean mDebugMode = false;

	/**
	 * Double-checked locking: the outer check skips the lock once created, the inner one stops two
	 * racing threads from each building an instance.
	 */
	public static KTImageLoader getInstance() {
		if (sInstance == null) {
			synchronized (KTImageLoader.class) {
				if (sInstance == null)
					sInstance = new KTImageLoader();
			}
		}
		return sInstance;
	}

	public KTImageLoader() {
		KTOperationQueue.setDebugMode(mDebugMode);
	}

	/**
	 * Only the first configuration is kept; later calls are ignored, so thread count and caches
	 * stay fixed, yet a null argument still throws even after init.
	 */
	public synchronized void init(KTImageLoaderConfiguration config) {
		if (config == null) { throw new IllegalArgumentException(ERROR_INIT_NULL_CONFIG); }

		if (configuration == null) {
			configuration = config;

			// The queue's thread count comes from the configuration, three unless the builder
			// changed it.
			operationQueue = new KTOperationQueue(config.nbMaxThread);
		}
	}

	public void displayImage(String url, ImageView imageView) {
		displayImage(url, imageView, null, null);
	}

	public void displayImage(String url, ImageView imageView, KTDisplayImageOption options) {
		displayImage(url, imageView, options, null);
	}

	public void displayImage(String url, ImageView imageView, KTImageLoaderListener listener) {
		displayImage(url, imageView, null, listener);
	}

	/**
	 * Before init this throws; a null or empty url or a null view returns quietly without touching
	 * the view or listener.
	 */
	public void displayImage(String url, ImageView imageView, KTDisplayImageOption options, KTImageLoaderListener listener) {
		if (configuration == null) { throw new RuntimeException(ERROR_NOT_INIT); }

		if (url == null || url.length() == 0 || imageView == null) { return; }

		if (options == null) {
			// Builder.build always fills this default, so options is non-null from here on.
			options = configuration.defaultDisplayImageOptions;
		}

		// The tag lets the loading operation check that the view still expects this url
		imageView.setTag(url);

		// A recycled bitmap counts as a miss and is reloaded, since it can no longer be drawn.
		Bitmap bmp = configuration.memoryCache.get(url);
		if (bmp != null && !bmp.isRecycled()) {
			imageView.setImageBitmap(bmp);

			if (listener != null) {
				listener.onLoadingComplete();
			}
		} else {

			// The stub shows only when set (stubImage not -1); otherwise the view is blanked so a
			// reused view does not show its previous image while the new one loads.
			if (options.isShowStubImage()) {
				imageView.setImageResource(options.getStubImage());
			} else {
				imageView.setImageBitmap(null);
			}

			if (listener != null) {
				listener.onLoadingStarted();
			}

			// Everything the operation needs is copied from the configuration here, so it does not
			// reach back into the loader.
			KTImageLoadingInfo imageLoadingInfo = new KTImageLoadingInfo(url, imageView, options, listener, configuration.maxImageWidthForMemoryCache,
					configuration.maxImageHeightForMemoryCache, configuration.memoryCache, configuration.diskCache, configuration.httpConnectionTimeout, configuration.httpReadTimeout);

			KTImageOperation ope = new KTImageOperation(imageLoadingInfo);
			operationQueue.addToQueue(ope);
		}
	}

	public Bitmap getImage(String url, KTImageLoaderGetListener listener) {
		return getImage(url, null, listener);
	}

	/**
	 * Returns the bitmap only on a memory cache hit; on a miss it returns null and the listener is
	 * handed to the queued operation. Unlike displayImage, a null listener or empty url throws.
	 */
	public Bitmap getImage(String url, KTDisplayImageOption options, KTImageLoaderGetListener listener) {
		Bitmap bmp = null;

		if (configuration == null) { throw new RuntimeException(ERROR_NOT_INIT); }

		if (url == null || url.length() == 0 || listener == null) { throw new IllegalArgumentException(); }

		if (options == null) {
			options = configuration.defaultDisplayImageOptions;
		}

		bmp = configuration.memoryCache.get(url);
		if (bmp != null && !bmp.isRecycled()) {
			if (listener != null) {
				listener.onLoadingComplete(url, bmp);
			}
		} else {
			if (listener != null) {
				listener.onLoadingStarted(url);
			}

			KTImageLoadingInfo imageLoadingInfo = new KTImageLoadingInfo(url, options, listener, configuration.maxImageWidthForMemoryCache, configuration.maxImageHeightForMemoryCache,
					configuration.memoryCache, configuration.diskCache, configuration.httpConnectionTimeout, configuration.httpReadTimeout);

			KTImageOperation ope = new KTImageOperation(imageLoadingInfo);
			operationQueue.addToQueue(ope);

			bmp = null;
		}

		return bmp;
	}

	/**
	 * Before init the queue is null and this does nothing.
	 */
	public void stop() {
		if (operationQueue != null) {
			operationQueue.cancelAllOperations();
		}
	}

	/** Removes all elements from cache */
	public void clearMemoryCache() {
		// Before init there is no configuration and so no cache to clear.
		if (configuration != null) {
			configuration.memoryCache.clear();
		}
	}

	/** Removes all files from disc cache */
	public void clearDiscCache() {
		if (configuration != null) {
			configuration.diskCache.clear();
		}
	}

	@Override
	public void setDebugMode(boolean debugMode) {
		// Kept statically so the constructor of any later instance applies the same flag.
		mDebugMode = debugMode;
		KTOperationQueue.setDebugMode(debugMode);
	}

	@Override
	public String componentVersion() {
		return DESCRIPTION;
	}

}
