package com.dalririo.operations;

import android.content.Context;

import com.dalririo.business.WebService;
import com.dalririo.utils.NetworkConnectivity;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pending votes and views are static, shared by all instances and the static put methods, and
 * persisted through KTCacheManager under two keys.
 */
public class CacheOperation extends KTOperation
{
	private static final String TAG = "CacheOperation";
	private static final boolean DEBUG_MODE = false;

	private static final String KEY_CACHE = "KEYUserPositionData";
	private static final String KEY_CACHE_VOTE = "KEYUserPositionDataVOTE";
	private static final String KEY_CACHE_VIEW = "KEYUserPositionDataVIEW";
	private static KTCacheManager mCacheManager;
	private static HashMap<Integer, Integer> mCacheVote;
	private static HashMap<Integer, Timestamp> mCacheView;
	private static boolean mCacheChange = false;
	private Context mContext;

	public CacheOperation(Context context)
	{
		mContext = context;
	}

	@Override
	protected Object doInBackground()
	{
		// Open the cache if necessary
		if (mCacheManager == null)
		{
			openCache(mContext);
		}

		// Do we really have to do something ?
		if (NetworkConnectivity.isOffline(mContext))
		{
			// Save the cache
			saveCache(mContext);
			// Offline, pending entries are only persisted; nothing is sent.
			return null;
		}

		// Try to send each cached view
		Iterator<Map.Entry<Integer, Timestamp>> viewIterator = mCacheView.entrySet().iterator();
		while (viewIterator.hasNext())
		{
			// Try to set the view if necessary
			Map.Entry<Integer, Timestamp> entry = viewIterator.next();
			Integer posId = entry.getKey();
			Timestamp time = entry.getValue();
			try
			{
				if (WebService.setView(posId, 1, time))
				{
					// Removing through the iterator avoids ConcurrentModificationException;
					// entries that fail or throw stay for the next run.
					viewIterator.remove();
					mCacheChange = true;
				}
			}
			catch (IOException e) {}
		}

		// Try to send each vote
		Iterator<Map.Entry<Integer, Integer>> voteIterator = mCacheVote.entrySet().iterator();
		while (voteIterator.hasNext())
		{
			// Try to set the vote if necessary or store it
			Map.Entry<Integer, Integer> entry = voteIterator.next();
			Integer posId = entry.getKey();
			Integer vote = entry.getValue();
			try
			{
				if (WebService.setVote(vote, posId, Utils.getTelId(mContext)))
				{
					voteIterator.remove();
					mCacheChange = true;
				}
			}
			catch (IOException e) {}
		}

		if (mCacheChange)
		{
			saveCache(mContext);
		}

		return null;
	}

	public static void putViewInCache(Context context, int id_position)
	{
		if (mCacheManager == null)
		{
			openCache(context);
		}

		// Keyed by position, like the votes, with midnight of the day of the view (getYear is year
		// minus 1900, getMonth 0-based, matching this constructor): positions 5 then 9 keep both.
		Timestamp time = new Timestamp(new Date().getYear(), new Date().getMonth(), new Date().getDate(), 0, 0, 0, 0);
		mCacheView.put(id_position, time);
		mCacheChange = true;
	}

	public static void putVoteInCache(Context context, int id_position, int vote)
	{
		if (mCacheManager == null)
		{
			openCache(context);
		}
		// Keyed by position, so a newer vote replaces the older one.
		mCacheVote.put(id_position, vote);
		mCacheChange = true;
	}

	// Tries to open the cache
	private static void openCache(Context ctx)
	{
		if (mCacheManager == null)
		{
			mCacheManager = KTCacheManager.getCacheManager(KEY_CACHE, ctx);
			mCacheManager.setDebugMode(false);
			mCacheVote = (HashMap<Integer, Integer>) mCacheManager.decacheObject(KEY_CACHE_VOTE);
			mCacheView = (HashMap<Integer, Timestamp>) mCacheManager.decacheObject(KEY_CACHE_VIEW);

			// decacheObject gives null when nothing was stored; start empty then.
			if (mCacheVote == null)
			{
				mCacheVote = new HashMap<Integer, Integer>();
			}

			if (mCacheView == null)
			{
				mCacheView = new HashMap<Integer, Timestamp>();
			}
		}
	}

	// Save the current cache
	private static void saveCache(Context ctx)
	{
		if (mCacheManager == null)
		{
			openCache(ctx);
		}
		// Writes only when something changed, then clears the flag.
		if (mCacheChange)
		{
			mCacheManager.cacheObject(mCacheVote, KEY_CACHE_VOTE);
			mCacheManager.cacheObject(mCacheView, KEY_CACHE_VIEW);
			mCacheChange = false;
		}
	}
}
