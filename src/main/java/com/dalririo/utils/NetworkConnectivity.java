/*
 * Both answers come from the active network that ConnectivityManager reports, and isOffline is the
 * exact negation of isOnline.
 */
package com.dalririo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device currently has a connected network.
 */
public class NetworkConnectivity {

	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network (null) counts as offline, and so does one that exists but is not
		// connected.
		return info != null && info.isConnected();
	}

	public static boolean isOffline(Context ctx) {
		return !isOnline(ctx);
	}
}
