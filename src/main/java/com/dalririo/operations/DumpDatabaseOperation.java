/*
 * Migrates per-position user data from a legacy SQLite file into the TBLUserData table through the
 * content provider, then deletes that file. doInBackground returns STATUS_NOT_NECESSARY when the
 * file is absent or unreadable and STATUS_DUMPED after a successful batch insert. It returns
 * STATUS_ERROR when opening, querying or the batch fails, or when the query returns no rows.
 */
package com.dalririo.operations;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.Lists;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.File;
import java.util.ArrayList;

public class DumpDatabaseOperation extends KTOperation
{
	public static final int STATUS_ERROR = 1;
	public static final int STATUS_DUMPED = 2;
	public static final int STATUS_NOT_NECESSARY = 3;
	private static final String TAG = "DumpDatabaseOperation";
	private static final boolean DEBUG_MODE = false;
	private static final String DATABASE_PATH = "/data/data/com.dalririo/databases/local_dalririo0_8.db";
	private static final String QUERY_GET_POSITION = "SELECT tag, usrVote, usrPop, favorite, id_local FROM Position";

	/** SQL access to database*/
	private SQLiteDatabase sqlDB;

	/** Instance of the context*/
	private Context mContext;

	/** Constants for pop management*/
	private static final int PREVIOUS_POP_LIKE = 2131492951;
	/**
	 * Legacy usrPop values equal to these constants are mapped to the new pop codes 2 and 3.
	 */
	private static final int PREVIOUS_POP_NEVER = 2131492950;

	public DumpDatabaseOperation(Context context)
	{
		mContext = context;
	}

	@Override
	protected Object doInBackground()
	{
		int result = 0;
		// Open our database
		File dbFile = new File(DATABASE_PATH);

		// If we don't have a local database then we are fine
		if (dbFile == null || !dbFile.exists() || !dbFile.canRead())
		{
			result = STATUS_NOT_NECESSARY;
		}
		else
		{
			// Read the database
			Cursor data;
			try
			{
				// Opened read-only, since rows are only copied out and the whole file is deleted
				// afterwards.
				sqlDB = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				data = sqlDB.rawQuery(QUERY_GET_POSITION, null);
			}
			catch(SQLiteException e)
			{
				return STATUS_ERROR;
			}
			if (data == null)
			{
				result = STATUS_ERROR;
			}
			else if (data.moveToFirst())
			{
				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				ContentValues cv = new ContentValues();
				do
				{
					// Copy data
					int usrPop = data.getInt(data.getColumnIndex("usrPop"));
					int usrVote = data.getInt(data.getColumnIndex("usrVote"));
					int usrFav = data.getInt(data.getColumnIndex("favorite"));
					int idPos = data.getInt(data.getColumnIndex("id_local"));
					// Rows with neither a pop value nor a favorite are skipped, even if they hold
					// a vote.
					if (usrPop != 0 || usrFav != 0)
					{
						// This position has been voted so we change pop
						if (usrVote > 0)
						{
							// A positive vote wins over any stored pop: usrPop 0, favorite 1, vote
							// 4 becomes pop 1, while the same row with vote 0 falls through to pop
							// 0.
							usrPop = 1;
						}
						else if (usrPop == PREVIOUS_POP_LIKE)
						{
							usrPop = 2;
						}
						else if (usrPop == PREVIOUS_POP_NEVER)
						{
							usrPop = 3;
						}
						else
						{
							usrPop = 0;
						}

						// We have something to store
						cv.clear();
						cv.put("USER_FAV", usrFav);
						cv.put("USER_POP", usrPop);
						// Every migrated position is marked as viewed.
						cv.put("USER_VIEW", 1);
						cv.put("USER_VOTE", usrVote);
						cv.put("POSITION_ID", idPos);
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DalririoContract.TBLUserData.CONTENT_URI);
						builder.withValues(cv);
						batch.add(builder.build());
					}
				}
				while (data.moveToNext());
				try
				{
					// All inserts go in one batch; if no row qualified the batch is empty, and a
					// successful apply still leads to deleting the file.
					mContext.getContentResolver().applyBatch(DalririoContract.CONTENT_AUTHORITY, batch);
				}
				catch (RemoteException e)
				{
					data.close();
					sqlDB.close();
					return STATUS_ERROR;
				}
				catch (OperationApplicationException e)
				{
					data.close();
					sqlDB.close();
					return STATUS_ERROR;
				}
				// Close database
				data.close();
				sqlDB.close();
				sqlDB.releaseReference();
				// The file is removed only after the batch succeeds, so a failed run leaves it in
				// place to be migrated again.
				dbFile.delete();
				result =  STATUS_DUMPED;
			}
			else
			{
				// Could not get data
				data.close();
				sqlDB.close();
				// An empty Position table counts as an error and leaves the file in place.
				result = STATUS_ERROR;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		super.onPostExecute(result);
	}
}
