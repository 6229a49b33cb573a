package com.cyvivik.feedget.adsmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad banner view of the ad service, which can't be had here. It keeps the
 * settings the app gives it and shows no ad.
 */
public class KTAdsLayout extends FrameLayout {

	static int sServerMode;
	static boolean sDebugMode;

	int mSection;
	int mSubSection;
	int mMaxWidth;
	int mMaxHeight;

	public KTAdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void init(Context context) {
	}

	public static void setDrawableNextId(int id) {
	}

	public static void setDrawablePreviousId(int id) {
	}

	public static void setDrawableStopId(int id) {
	}

	public static void setDrawableRefreshId(int id) {
	}

	public static void setServerMode(int mode) {
		sServerMode = mode;
	}

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public void setSection(int section) {
		mSection = section;
	}

	public void setSubSection(int subSection) {
		mSubSection = subSection;
	}

	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
