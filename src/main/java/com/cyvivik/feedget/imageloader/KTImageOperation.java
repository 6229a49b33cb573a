package com.cyvivik.feedget.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image in the background: from the disc cache when the options allow it, otherwise over
 * HTTP. The result is delivered on the handler thread in onPostExecute.
 */
class KTImageOperation extends KTOperation {
	final static String TAG = "KTImageOperation";

	final KTImageLoadingInfo imageLoadingInfo;

	public KTImageOperation(KTImageLoadingInfo imageLoadingInfo) {
		this.imageLoadingInfo = imageLoadingInfo;
	}

	@Override
	protected Object doInBackground() {
		KTImageLoadingInfo info = imageLoadingInfo;
		Bitmap bmp = null;
		try {
			File file = info.options.isCacheOnDisc() ? info.diskCache.get(info.url) : null;
			if (file != null) {
				if (KTImageLoader.mDebugMode)
					Log.d(TAG, "Load from disc cache : " + info.url);
				bmp = decodeBitmap(readBytes(new FileInputStream(file)));
			} else {
				if (KTImageLoader.mDebugMode)
					Log.d(TAG, "Download : " + info.url);
				HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
				conn.setConnectTimeout(info.httpConnectionTimeout);
				conn.setReadTimeout(info.httpReadTimeout);
				byte[] data;
				try {
					data = readBytes(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
				bmp = decodeBitmap(data);
				// Only bytes that decode are kept, so a bad answer is downloaded again next time.
				if (bmp != null && info.options.isCacheOnDisc()) {
					info.diskCache.put(info.url, data);
				}
			}
			if (bmp != null && info.options.isCacheInMemory()) {
				info.memoryCache.put(info.url, bmp);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error loading image : " + info.url, e);
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Object in) {
		KTImageLoadingInfo info = imageLoadingInfo;
		Bitmap bmp = (Bitmap) in;

		// A view now showing another url, or a get listener already collected, gets nothing.
		if (info.isConsistent()) {
			ImageView imageView = info.getImageView();
			if (imageView != null) {
				// On failure the view keeps its stub.
				if (bmp != null) {
					imageView.setImageBitmap(bmp);
				}
			} else {
				KTImageLoaderGetListener listenerGet = info.getGetListener();
				if (bmp != null) {
					listenerGet.onLoadingComplete(info.url, bmp);
				} else {
					listenerGet.onLoadingFailed(info.url);
				}
			}
		}

		// The view listener is told of every load it saw start, even when the view has moved on.
		if (info.listener != null) {
			if (bmp != null) {
				info.listener.onLoadingComplete();
			} else {
				info.listener.onLoadingFailed();
			}
		}
	}

	/**
	 * Decodes within the maximum size: the sample size is halved until both sides fit, e.g. 2000x1000
	 * with a 720x1280 limit gives 4 (500x250).
	 */
	private Bitmap decodeBitmap(byte[] data) {
		KTImageSize maxSize = new KTImageSize(imageLoadingInfo.maxImageWidthForMemoryCache, imageLoadingInfo.maxImageHeightForMemoryCache);

		// First pass reads only the image size
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int scale = 1;
		while (options.outWidth / scale > maxSize.width || options.outHeight / scale > maxSize.height) {
			scale *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
