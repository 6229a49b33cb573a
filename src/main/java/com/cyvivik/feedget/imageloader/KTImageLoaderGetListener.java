package com.cyvivik.feedget.imageloader;

import android.graphics.Bitmap;

/**
 * Listener for image loading progress.
 * 
 * @see KTImageLoader
 * @see KTImageLoaderListener
 * @see KTDisplayImageOption
 */
public interface KTImageLoaderGetListener {
	/**
	 * Used by getImage. On a memory hit only onLoadingComplete fires, synchronously.
	 */
	void onLoadingStarted(String imageUri);

	void onLoadingComplete(String imageUri, Bitmap bmp);

	void onLoadingFailed(String imageUri);
}
