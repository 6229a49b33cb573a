/*
 * Builds a launch-stats request from a fixed URL template with one slot, filled with the profile's
 * app name URL-encoded as UTF-8. The timestamp, in seconds, is only stored.
 */
package com.cyvivik.feedget.stats;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KTMediaMetrieEvent extends KTEvent {

	private static final String MM_URL = "http://launch-stats.example/launch/%s-android.xml";

	public KTMediaMetrieEvent(long argEventId, long argTimestamp) {
		super(argEventId);

		mTimestamp = argTimestamp;

		KTUserInfos userProfile = KTUserInfos.getProfile();
		String appName = null;
		try {
			appName = URLEncoder.encode(userProfile.appName, UTF8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "error encoding MM appName", e);
		}
		mRequest = String.format(MM_URL, appName);
	}
}
