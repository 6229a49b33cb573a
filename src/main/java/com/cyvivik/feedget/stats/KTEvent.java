/*
 * Holds one stat event: an id, the full GET request string to send, and a timestamp in seconds.
 * Subclasses build mRequest themselves after calling the id-only constructor, and may override
 * getBaseURL. The public constructor wraps a request that is already built, as when rows are read
 * back from the store.
 */
package com.cyvivik.feedget.stats;

import android.util.Log;

public class KTEvent {

	public static final int ACTION_TYPE_INSTALL = 1;
	public static final int ACTION_TYPE_LAUNCH = 2;
	public static final int ACTION_TYPE_PAUSE = 3;
	public static final int ACTION_TYPE_RESTART = 4;
	public static final int ACTION_TYPE_QUIT = 5;
	public static final int ACTION_TYPE_VIEW = 6;
	public static final int ACTION_TYPE_ACTION = 7;
	public static final int ACTION_TYPE_VIEW_XITI = 8;

	protected final long mEventId;
	protected String mRequest;

	protected long mTimestamp = 0L; // timestamp in seconds

	public KTEvent(long argEventId, String argRequest) {
		mEventId = argEventId;
		mRequest = argRequest;
	}

	protected static final String UTF8 = "utf-8";
	protected static final char EQUAL_CHAR = '=';
	protected static final char AND_CHAR = '&';
	protected static final char DASH_CHAR = '-';
	protected static final char UNDERSCORE_CHAR = '_';

	protected static final String TAG = "KTEvent";


	static boolean debugMode = false;

	/**
	 * Leaves mRequest null, so the subclass constructor must assign it.
	 */
	protected KTEvent(long argEventId) {
		this(argEventId, null);
	}

	String getBaseURL() {
		if (debugMode) {
			Log.d(TAG, "you must override this method in a subclass");
		}
		return null;
	}

	String getRequest() {
		return mRequest;
	}

	long getTimestamp() {
		return mTimestamp;
	}
}
