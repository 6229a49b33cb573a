/*
 * Adapts AsyncQueryHandler to a single callback interface that receives the token and, for queries
 * only, the result cursor. The callback is held weakly, so pending operations do not keep its
 * owner alive.
 */
package com.dalririo.handler;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class QueryHandler extends AsyncQueryHandler
{
	private WeakReference<QueryCallBack> mCallBack;
	public interface QueryCallBack
	{
		void onRequestFinished(int token, Cursor cursor);
	}

	public QueryHandler(Context context, QueryCallBack callBack)
	{
		super(context.getContentResolver());

		mCallBack = new WeakReference<QueryCallBack>(callBack);
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) 
	{
		// Delete, insert and update report only completion, so the callback gets a null cursor and
		// must tell operations apart by token.
		if (mCallBack != null && mCallBack.get() != null)
		{
			mCallBack.get().onRequestFinished(token, null);
		}
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) 
	{
		if (mCallBack != null && mCallBack.get() != null)
		{
			mCallBack.get().onRequestFinished(token, null);
		}
	}

	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) 
	{
		if (mCallBack != null && mCallBack.get() != null)
		{
			mCallBack.get().onRequestFinished(token, null);
		}
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
	{
		// When the callback has been collected nobody will read the cursor, so it is closed here
		// rather than left open.
		if (mCallBack != null && mCallBack.get() != null)
		{
			mCallBack.get().onRequestFinished(token, cursor);
		}
		else if (cursor != null) cursor.close();
	}    
};
