/*
 * Static helpers for detaching view trees, resolving the app language, reading look and sort
 * preferences, reading the phone's device id, checking external storage and quoting SQL table and
 * column names.
 */
package com.dalririo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.dalririo.DalririoApplication;
import com.dalririo.R;

import java.util.Locale;

public class Utils {

	private static final String TAG = "Utils";
	private static final boolean DEBUG_MODE = false;
	private static final String UNKNOWN_DEVICE =  "UNKNOWN_DEVICE" ;
	
	/**
	 * Shared by every call to getTablesColNameFormat and cleared at the start of each call.
	 */
	private static final StringBuilder sb = new StringBuilder();

	/**
	 * Walks the view tree depth-first, clearing background drawable callbacks, and empties each
	 * ViewGroup after its children have been processed.
	 */
	public static void unbindDrawables(View view) {

		try {
			if (view.getBackground() != null) {

				view.getBackground().setCallback(null);

			}

			if (view instanceof ViewGroup) {

				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

					unbindDrawables( ((ViewGroup) view).getChildAt(i) );

				}
				((ViewGroup) view).removeAllViews();
			}
		} catch (UnsupportedOperationException ex) {
			// In ListView, when calling removeAllViews, it throws this
			// exception
			// since it manages an adapter.
		}
	}
	
	/**
	 * Returns the first managed locale name contained in the default language, checked in array
	 * order. For example, "fr" with managed names {"en","fr"} gives "fr". Falls back to "en" when
	 * the array is null or nothing matches.
	 */
	public static String getLocale() {
		final String locale = Locale.getDefault().getLanguage().toLowerCase();
		int cmpt = 0;
		
		if(DalririoApplication.mAvailableLocaleName == null) return "en";
		
		final int nbManagedLocal = DalririoApplication.mAvailableLocaleName.length;
		while(cmpt<nbManagedLocal) {
			if(locale.contains(DalririoApplication.mAvailableLocaleName[cmpt])) {
				return DalririoApplication.mAvailableLocaleName[cmpt];
			}
			cmpt++;
		}
		return "en";
	}
	
	@SuppressWarnings("deprecation")
	public static void applyBackgroundPref(Context context, View content) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String lookPref = prefs.getString("lookPref", null);

		// Any lookPref value containing "Blue" picks background2. An unset or different value
		// gives bkg_screen2.
		if (prefs != null && lookPref != null && lookPref.contains("Blue")) {
			content.setBackgroundResource(R.drawable.background2);
		} else {
			content.setBackgroundResource(R.drawable.bkg_screen2);
		}
	}
	
	public static String getThemePreference(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when the preference was never set.
		return prefs.getString("lookPref", "");
	}
	
	public static String getListOrder(Context context) {
		final SharedPreferences prefs = PreferenceManager .getDefaultSharedPreferences(context);
		// Returns an empty string when no sort preference is stored.
		return prefs.getString("sortPref", "");
	}
	
	public static String getTelId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null or empty device id becomes UNKNOWN_DEVICE, so the result is never empty.
		return TextUtils.isEmpty(tm.getDeviceId()) ? UNKNOWN_DEVICE
				: "" + tm.getDeviceId();
	}
	
	   public static boolean isExternalMemoryAvailable() {
	        boolean mExternalStorageAvailable = false;
	        boolean mExternalStorageWriteable = false;
	        String state = Environment.getExternalStorageState();

	        if (Environment.MEDIA_MOUNTED.equals(state)) {
	            // We can read and write the media
	            mExternalStorageAvailable = mExternalStorageWriteable = true;
	        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	            // We can only read the media
	            mExternalStorageAvailable = true;
	            mExternalStorageWriteable = false;
	        }
        
	        // True only for MEDIA_MOUNTED. Read-only media counts as available but not writeable,
	        // so it gives false.
	        return mExternalStorageAvailable & mExternalStorageWriteable;
	    }
	   
	   /**
	    * Wraps both parts in backticks, so ("tbl", "NAME") gives "`tbl`.`NAME`".
	    */
	   public static String getTablesColNameFormat(String tables, String col) {
		   sb.setLength(0);
		   sb.append("`").append(tables).append("`").append(".").append("`").append(col).append("`");
		   return sb.toString();
	   }
}
