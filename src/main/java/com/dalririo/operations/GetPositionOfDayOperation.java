/*
 * Asks the web service for the id of the position of the day and, when that id is positive,
 * queries the locale-aware position URI for it in the current locale. doInBackground returns the
 * Cursor, and onPostExecute casts its result back to Cursor and hands it to the listener.
 */
package com.dalririo.operations;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.dalririo.business.WebService;
import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.operationqueue.KTOperation;

public class GetPositionOfDayOperation extends KTOperation
{
	private static final String		TAG			= GetPositionOfDayOperation.class.getSimpleName();
	private static final boolean	DEBUG_MODE	= false;

	private Context					mCtx;
	private GetPositionOfDayListener mListener;

	public GetPositionOfDayOperation(Context ctx, GetPositionOfDayListener listener)
	{
		mCtx = ctx;
		mListener = listener;
	}

	@Override
	protected Object doInBackground()
	{
		Cursor position = null;

		try
		{
			int idPosOfDay = WebService.getPosOfDay();
			if (idPosOfDay > 0)
			{
				String locale = Utils.getLocale();
				ContentResolver cR = mCtx.getContentResolver();
				position = cR.query(DalririoContract.TBLPositionWithLocale.buildUri(locale, String.valueOf(idPosOfDay)), null, null, null,
						null);
			}
		}
		catch (Exception e)
		{}

		// Any exception from the web call or the query also leaves position null here.
		return position;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);

		// A null result, whether from a skipped query or a failure, means the listener is not
		// called at all, rather than called with null.
		if (result != null)
		{
			if (mListener != null)
				mListener.onPositionOfDaySetted((Cursor) result);
		}
	}

	public interface GetPositionOfDayListener
	{
		public void onPositionOfDaySetted(Cursor c);
	}
}
