package com.cyvivik.feedget.stats;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KTParamEncoder {

	private static final String TAG = "KTParamEncoder";

	/**
	 * URL-encodes in UTF-8: "a b&c" gives "a+b%26c". On failure the text is returned as it was.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "error encoding " + text, e);
			return text;
		}
	}

	/**
	 * "Galaxy S-II" gives "Galaxy_S_II".
	 */
	public static String replaceDashAndSpaceByUnderscore(String text) {
		return text.replace('-', '_').replace(' ', '_');
	}
}
