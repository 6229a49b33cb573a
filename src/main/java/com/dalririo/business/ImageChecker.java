/*
 * Loads the image list cached under a fixed key. When the device is online, it fetches the server
 * list, matches entries by name and clears the image loader's disc and memory caches if any cached
 * version differs. The server list, if present, then replaces the cached one and is written back
 * to the cache.
 */
package com.dalririo.business;

import android.content.Context;

import com.dalririo.utils.NetworkConnectivity;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.imageloader.KTImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * ImageChecker class
 */
public class ImageChecker {
	public ArrayList<ImageInformation> currentImages;
	private KTImageLoader imageLoader = KTImageLoader.getInstance();
	private static final String TAG = "ImageChecker";
	private static final boolean DEBUG_MODE = false;

	private static final String CHACHE_KEY_IMGLIST = "KEY_IMGLIST";
	
	/*
	 * Compares the cached image list versions with the server ones
	 */
	public ImageChecker(Context ctx) throws ParserConfigurationException, SAXException, IOException {
		KTCacheManager mCacheManager = KTCacheManager.getCacheManager("CACHE_DALRIRIO", ctx);
		mCacheManager.setDebugMode(DEBUG_MODE);

		// Null when nothing has been cached yet, in which case no version comparison happens.
		currentImages = (ArrayList<ImageInformation>) mCacheManager.decacheObject(CHACHE_KEY_IMGLIST);

		if(!NetworkConnectivity.isOffline(ctx)) {
			
			ArrayList<ImageInformation> wsImages = WebService.getImages(ctx);

			if(currentImages != null && wsImages != null) {
				for(ImageInformation i : currentImages) {
					int index = findImage(wsImages, i.getName());
					//If local master version differs from remote master version
					if(index != -1){
						// One mismatch is enough to clear both caches, so the loop stops at the
						// first one.
						if(i.getVersion() != wsImages.get(index).getVersion()) {

	            			imageLoader.clearDiscCache();
	            			imageLoader.clearMemoryCache(); 
							break;
						}
					}	
				}
			}
			
			if(wsImages != null)
				currentImages = wsImages;

			// Offline, nothing is written. If the server returned null, the old cached list
			// (possibly null) is written back unchanged.
			mCacheManager.cacheObject(currentImages, CHACHE_KEY_IMGLIST);
		}
	}
	
	/**
	 * Keeps scanning after a match, so the index is taken from the last element with that name, or
	 * -1 if none matches.
	 */
	public Integer findImage(ArrayList<ImageInformation> list, String name) {
		Integer idx = -1;
		for(ImageInformation tmp : list) {
			if(tmp.getName().equals(name)) {
				idx = list.indexOf(tmp);
			}
		}
		return idx;
	}
	
	/**
	 * Returns at the first name match, unlike the list overload. Gives -1 when currentImages is
	 * null or the name is absent.
	 */
	public Integer findImage(String name) {
		if(currentImages != null) {
			for(ImageInformation i : currentImages) {
				if(i.getName().equals(name)) {
					return currentImages.indexOf(i);
				}
			}
		}
		return -1;
	}
}
