/*
 * Copies every LOCALE value from the grouped locale-name query into the shared static
 * DalririoApplication.mAvailableLocaleName array, one entry per cursor row in cursor order;
 * nothing is returned or notified, so readers of that field see the new array only once
 * doInBackground has run.
 */
package com.dalririo.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.dalririo.DalririoApplication;
import com.dalririo.provider.DalririoContract;
import com.cyvivik.feedget.operationqueue.KTOperation;

/**
 * Fills the static DalririoApplication.mAvailableLocaleName with every LOCALE value from the
 * grouped locale-name URI.
 */
public class GetLocaleNameOperation extends KTOperation
{
	private static final String		TAG			= GetLocaleNameOperation.class.getSimpleName();
	private static final boolean	DEBUG_MODE	= false;

	private Context					mContext;

	public GetLocaleNameOperation(Context ctx)
	{
		mContext = ctx;
	}

	@Override
	protected Object doInBackground()
	{
		// Getting Locale array
		ContentResolver cR = mContext.getContentResolver();
		String[] proj = { "LOCALE" };
		Cursor loc = cR.query(DalririoContract.TBLLocaleName.CONTENT_URI_GROUP_LOCALE, proj, null, null, null);
		// A null cursor or one with no rows leaves the static array as it was rather than emptying
		// it; the else branch only closes a non-null empty cursor.
		if (loc != null && loc.moveToFirst() == true)
		{
			// Sized from getCount so the do-while fills it exactly, e.g. three grouped rows give a
			// length-3 array written at indices 0, 1 and 2.
			DalririoApplication.mAvailableLocaleName = new String[loc.getCount()];

			int i = 0;
			int colLocale = loc.getColumnIndex("LOCALE");
			do
			{
				DalririoApplication.mAvailableLocaleName[i++] = loc.getString(colLocale);
			}
			while (loc.moveToNext() == true);

			loc.close();
		}
		else if (loc != null) loc.close();
		return null;
	}
}
