/*
 * Refreshes the vote and view counts of stored positions from the web service while optionally
 * showing an indeterminate progress dialog. When show is true, onPreExecute opens the dialog.
 * doInBackground skips all work while the device is offline; otherwise refresh_webservices turns
 * each downloaded dataset into one update operation and applies them as a single batch.
 * onPostExecute then dismisses the dialog.
 */
package com.dalririo.operations;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.dalririo.R;
import com.dalririo.business.WebService;
import com.dalririo.business.custDataset;
import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.Lists;
import com.dalririo.utils.NetworkConnectivity;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RefreshDataOperation extends KTOperation
{
	private static final String		TAG			= RefreshDataOperation.class.getSimpleName();
	private static final boolean	DEBUG_MODE	= false;
	/**
	 * Static, so every new instance replaces the manager that all instances share; it is obtained
	 * under the KEYPositionDataCache key with this class's debug flag.
	 */
	private static KTCacheManager	mCacheManager;

	private ProgressDialog			mDialog;
	private Context					mContext;
	private boolean					mShow;

	public RefreshDataOperation(Context ctx, boolean show)
	{
		mContext = ctx;
		mShow = show;
		mCacheManager = KTCacheManager.getCacheManager("KEYPositionDataCache", mContext);
		mCacheManager.setDebugMode(DEBUG_MODE);
	}

	@Override
	protected void onPreExecute()
	{
		if (mShow)
			mDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.loading), true);
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground()
	{
		if (NetworkConnectivity.isOffline(mContext) != true)
		{
			refresh_webservices();
		}

		return null;
	}

	/**
	 * Returns true only when the download produced a list and the batch was applied; a null list
	 * or any of the five caught exceptions gives false.
	 */
	private boolean refresh_webservices()
	{
		try
		{
			// Refreshing the dynamic datas from the webservices.
			ArrayList<custDataset> dataPos = WebService.getPosData();
			if (dataPos != null)
			{
				ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				ContentValues cv = new ContentValues();
				for (custDataset element : dataPos)
				{
					// The single ContentValues is reused for every element, so clearing it first
					// keeps one element's values from carrying over into the next.
					cv.clear();
					cv.put("AVGVOTE", element.getAvgNote());
					cv.put("NBVOTES", element.getNbPoller());
					cv.put("NBVIEWS", element.getNbViews());

					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(DalririoContract.TBLPosition.buildUri(String.valueOf(element.getPosId())));
					builder.withValues(cv);
					batch.add(builder.build());
				}

				ContentResolver cR = mContext.getContentResolver();
				// All updates reach the provider in one applyBatch call; a RemoteException or
				// OperationApplicationException from it is caught below and yields false.
				cR.applyBatch(DalririoContract.CONTENT_AUTHORITY, batch);
				return true;
			}
		}
		catch (IOException e)
		{
		}
		catch (ParserConfigurationException e)
		{
		}
		catch (SAXException e)
		{
		}
		catch (RemoteException e)
		{
		}
		catch (OperationApplicationException e)
		{
		}
		return false;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// mDialog is only created when mShow is true, so both checks keep this from dismissing a
		// dialog that was never shown.
		if (mShow && mDialog != null)
			mDialog.dismiss();
		super.onPostExecute(result);
	}
}
