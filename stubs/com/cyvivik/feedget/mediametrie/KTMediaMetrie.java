package com.cyvivik.feedget.mediametrie;

import android.content.Context;

/**
 * Stand-in for the audience measurement tracker, which can't be had here. It counts the activities
 * being tracked and sends nothing.
 */
public class KTMediaMetrie {

	private static KTMediaMetrie sInstance;

	private int mActivityTracks = 0;

	public static synchronized KTMediaMetrie getInstance(Context context, String appName) {
		if (sInstance == null) {
			sInstance = new KTMediaMetrie();
		}
		return sInstance;
	}

	public void setDebugMode(boolean debugMode) {
	}

	public void addActivityTrack() {
		mActivityTracks++;
	}

	public void deleteActivityTrack() {
		mActivityTracks--;
	}
}
