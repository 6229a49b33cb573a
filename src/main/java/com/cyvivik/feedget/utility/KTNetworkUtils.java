package com.cyvivik.feedget.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class KTNetworkUtils
{
	/**
	 * Connection codes sent with the stats.
	 */
	public static final int CONNECTION_WIFI = 1;
	public static final int CONNECTION_CARRIER = 2;
	public static final int CONNECTION_OTHER = 3;
	public static final int CONNECTION_NONE = 4;

	/**
	 * The active connection: wifi, carrier (mobile), another type, or none when nothing is
	 * connected.
	 */
	public static int getConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected())
			return CONNECTION_NONE;
		switch (ni.getType())
		{
			case ConnectivityManager.TYPE_WIFI:
				return CONNECTION_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return CONNECTION_CARRIER;
			default:
				return CONNECTION_OTHER;
		}
	}

	/**
	 * The network operator is MCC (3 digits) then MNC, e.g. "20801" gives "01". Null when no
	 * operator is known.
	 */
	public static String getMNC(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperator();
		return (operator != null && operator.length() > 3) ? operator.substring(3) : null;
	}

	public static String getOpeName(Context context)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}
}
