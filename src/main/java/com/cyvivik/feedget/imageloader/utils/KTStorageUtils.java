package com.cyvivik.feedget.imageloader.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Provides application storage paths
 */
public final class KTStorageUtils {

	/**
	 * Only static helpers; no instances.
	 */
	private KTStorageUtils() {
	}

	/**
	 * Returns the application cache directory, creating it if it doesn't exist.
	 * 
	 * @param context
	 *            Application context
	 * @param cacheDirPath
	 *            Cache directory path (e.g.: "AppCacheDir", "AppDir/cache/img")
	 * @return Cache {@link File directory}
	 */
	public static File getCacheDirectory(Context context, String cacheDirPath) {
		File appCacheDir;
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDirPath);
		} else {
			appCacheDir = context.getCacheDir();
		}
		// mkdirs also creates missing parent folders of a nested path such as "AppDir/cache/img".
		if (!appCacheDir.exists()) {
			appCacheDir.mkdirs();
		}
		return appCacheDir;
	}
}
