package com.cyvivik.feedget.imageloader;

/**
 * Listener for image loading progress.
 * 
 * @see KTImageLoader
 * @see KTDisplayImageOption
 */
public interface KTImageLoaderListener {
	/**
	 * Used by displayImage. onLoadingStarted fires only on a memory-cache miss.
	 */
	void onLoadingStarted();

	void onLoadingComplete();

	void onLoadingFailed();
}
