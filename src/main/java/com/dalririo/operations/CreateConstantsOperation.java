/*
 * Runs Constants.checkConstants in doInBackground, then onPostExecute notifies the listener, if
 * one was given, without passing any result.
 */
package com.dalririo.operations;

import android.content.Context;

import com.dalririo.business.Constants;
import com.cyvivik.feedget.operationqueue.KTOperation;

public class CreateConstantsOperation extends KTOperation
{
	public interface CreateConstantsListener 
	{
		public void onConstantCreated();
	}

	private CreateConstantsListener mListener;
	private Context mContext;

	public CreateConstantsOperation(Context context, CreateConstantsListener listener)
	{
		mContext = context;
		mListener = listener;
	}

	@Override
	protected Object doInBackground()
	{
		Constants.checkConstants(mContext);
		return null;
	}

	@Override
	protected void onPostExecute(Object in)
	{
		// A null listener is allowed; the check still runs and only the notification is skipped.
		if (mListener != null)
		{
			mListener.onConstantCreated();
		}
	}
}
