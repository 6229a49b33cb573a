package com.cyvivik.feedget.udid;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * Holds the device id (Settings.Secure.ANDROID_ID) once sync has run, and tells the application
 * by broadcasting ACTION_ON_UDID_SET with the id in EXTRA_UDID.
 */
public class KTUDIDServiceManager
{
	private static final String TAG = "KTUDIDServiceManager";
	private static final boolean DEBUG_MODE = false;

	public static final String ACTION_ON_UDID_SET = "com.cyvivik.feedget.udid.ACTION_ON_UDID_SET";
	public static final String EXTRA_UDID = "com.cyvivik.feedget.udid.EXTRA_UDID";

	private static String sUDID = null;
	private static boolean sInitialized = false;

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	/**
	 * Null until sync has run, or when the device gives no id.
	 */
	public static String getUDID()
	{
		return sUDID;
	}

	/**
	 * Reads the id and broadcasts it; every call sends the broadcast again.
	 */
	public static void sync(Context context)
	{
		sUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sInitialized = true;
		if (DEBUG_MODE)
			Log.d(TAG, "UDID set : " + sUDID);

		Intent intent = new Intent(ACTION_ON_UDID_SET);
		intent.putExtra(EXTRA_UDID, sUDID);
		context.sendBroadcast(intent);
	}
}
