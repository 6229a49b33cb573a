/*
 * Sends one vote for a position to the web service in the background, tagged with the device id
 * from Utils.getTelId. If the device is offline, the service answers false or an IOException
 * occurs, the vote is handed to CacheOperation for a later retry; null is returned in every case.
 */
package com.dalririo.operations;

import android.content.Context;

import com.dalririo.business.WebService;
import com.dalririo.utils.NetworkConnectivity;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.IOException;

public class AddVoteOperation extends KTOperation
{
	private static final String TAG = "AddVoteOperation";
	private static final boolean DEBUG_MODE = false;

	// Mon id
	private int mIdPosition;

	// La note que je vais donner
	private int mVote;

	// Le context
	private Context mContext;

	public AddVoteOperation(Context context, int id_position, int vote)
	{
		mContext = context;
		mIdPosition = id_position;
		mVote = vote;
	}

	@Override
	protected Object doInBackground()
	{
		if(NetworkConnectivity.isOnline(mContext))
		{
			try
			{
				if (WebService.setVote(mVote, mIdPosition, Utils.getTelId(mContext)))
				{
					return null;
				}
			}
			catch (IOException e)
			{
			}

		}

		// Record the vote in the cache and try later
		CacheOperation.putVoteInCache(mContext, mIdPosition, mVote);
		return null;
	}
}
