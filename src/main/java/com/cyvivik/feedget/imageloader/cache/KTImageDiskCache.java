package com.cyvivik.feedget.imageloader.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One file per url in cacheDir, named after the url's hashCode, holding the bytes as downloaded.
 */
public class KTImageDiskCache {
	final File cacheDir;

	public KTImageDiskCache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * Returns the file kept for this url, or null when there is none.
	 */
	public File get(String url) {
		File file = getFile(url);
		return file.exists() ? file : null;
	}

	public void put(String url, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(getFile(url));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes every file directly in cacheDir, not only the ones this cache wrote.
	 */
	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
