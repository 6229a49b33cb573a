/*
 * Carries everything one queued image operation needs: the url, options, cache references, size
 * limits and timeouts, plus either a target view with its KTImageLoaderListener or a
 * KTImageLoaderGetListener. The view and get listener are held through SoftReference so a pending
 * request does not keep them alive. isConsistent lets the operation ask whether its result is
 * still wanted.
 */
package com.cyvivik.feedget.imageloader;

import android.widget.ImageView;

import com.cyvivik.feedget.imageloader.cache.KTImageDiskCache;
import com.cyvivik.feedget.imageloader.cache.KTImageMemoryCache;

import java.lang.ref.SoftReference;

class KTImageLoadingInfo {
    final String url;
    /**
     * Wraps null for get requests; get() also returns null once the view is collected.
     */
    final SoftReference<ImageView> softRefImageView;
    final KTDisplayImageOption options;
    /**
     * Held strongly, unlike the get listener, and null for get requests.
     */
    final KTImageLoaderListener listener;
    final int maxImageWidthForMemoryCache;
    final int maxImageHeightForMemoryCache;
    final KTImageMemoryCache memoryCache;
    final KTImageDiskCache diskCache;
    final int httpConnectionTimeout;
    final int httpReadTimeout;

    /**
     * Not final because the get constructor replaces it after delegating to the display
     * constructor.
     */
    SoftReference<KTImageLoaderGetListener> softRefListenerGet;

    public KTImageLoadingInfo( String url, ImageView imageView, KTDisplayImageOption options, KTImageLoaderListener listener, int maxImageWidthForMemoryCache,
	            int maxImageHeightForMemoryCache, KTImageMemoryCache memoryCache, KTImageDiskCache diskCache, int httpConnectionTimeout, int httpReadTimeout ) {
        this.url = url;
        this.softRefImageView = new SoftReference<ImageView>( imageView );
        this.options = options;
        this.listener = listener;
        this.maxImageHeightForMemoryCache = maxImageHeightForMemoryCache;
        this.maxImageWidthForMemoryCache = maxImageWidthForMemoryCache;
        this.memoryCache = memoryCache;
        this.diskCache = diskCache;
        this.httpConnectionTimeout = httpConnectionTimeout;
        this.httpReadTimeout = httpReadTimeout;

        // A soft reference to null rather than a null field, so callers can call get() without a
        // null check.
        this.softRefListenerGet = new SoftReference<KTImageLoaderGetListener>( null );
    }

    public KTImageLoadingInfo( String url, KTDisplayImageOption options, KTImageLoaderGetListener listener, int maxImageWidthForMemoryCache, int maxImageHeightForMemoryCache,
            KTImageMemoryCache memoryCache, KTImageDiskCache diskCache, int httpConnectionTimeout, int httpReadTimeout )
    {
        // Passing a null view makes isConsistent fall through to the get listener branch.
        this(url, null, options, null, maxImageWidthForMemoryCache, maxImageHeightForMemoryCache, memoryCache, diskCache, httpConnectionTimeout, httpReadTimeout);
        this.softRefListenerGet = new SoftReference<KTImageLoaderGetListener>( listener );
    }

    // True while the view still shows this url, or, without a view, while the get listener is alive
    boolean isConsistent() {
        // displayImage re-tags a reused view with each new url, so if a view asks for A then B its
        // tag is B and the info for A returns false.
        boolean res = false;
        ImageView imageView = this.softRefImageView.get();
        if (imageView != null) {
            res = this.url.equals( imageView.getTag() );
        } else {
            KTImageLoaderGetListener listenerGet = this.softRefListenerGet.get();
            res = (listenerGet != null);
        }

        return res;
    }

    ImageView getImageView() {
        return ( this.softRefImageView != null ) ? this.softRefImageView.get() : null;
    }

    KTImageLoaderGetListener getGetListener() {
        return ( this.softRefListenerGet != null ) ? this.softRefListenerGet.get() : null;
    }

}
