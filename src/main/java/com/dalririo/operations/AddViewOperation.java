package com.dalririo.operations;

import android.content.Context;

import com.dalririo.business.WebService;
import com.dalririo.utils.NetworkConnectivity;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.IOException;

public class AddViewOperation extends KTOperation
{
	private static final String TAG = "AddViewOperation";
	private static final boolean DEBUG_MODE = false;

	private int mIdPosition;
	private Context mContext;

	public AddViewOperation(Context context, int id_position) 
	{
		 mContext = context;
		 mIdPosition = id_position;
	}

	@Override
	protected Object doInBackground() 
	{
		// Result is a Boolean: true only when online and setView succeeds; offline, false or
		// IOException all give false, and the view is cached for CacheOperation to resend.
		boolean success = false;
		if(NetworkConnectivity.isOnline(mContext))
		{
			try
			{
				if (WebService.setView(mIdPosition))
				{
					success = true;
				}
			}
			catch (IOException e)
			{
				success = false;
			}
		}
		if (!success)
			CacheOperation.putViewInCache(mContext, mIdPosition);
		// Return TRUE if the post is OK, FALSE if not
		return success;
	}
}
