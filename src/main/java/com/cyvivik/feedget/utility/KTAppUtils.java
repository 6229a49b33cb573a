package com.cyvivik.feedget.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class KTAppUtils
{
	/**
	 * The versionName of the manifest, or null when the package cannot be found.
	 */
	public static String getApplicationVersion(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
