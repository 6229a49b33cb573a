package com.cyvivik.feedget.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.cyvivik.feedget.KTIComponentInfos;
import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.udid.KTUDIDServiceManager;
import com.cyvivik.feedget.utility.KTAppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Should be initialized in Application or Activity onCreate() 
 * by calling getInstance(ctx, feedValueAppId)  
 * 
 * Two parameters to give to getInstance()
 * 
 * 				Context (e.g.the result of ConfigActivity.this)
 * 
 * 				String feedValueAppId : Your application id on the tracking server
 * 
 */
public class KTInstallTracker implements KTIComponentInfos
{
	public static final int COMPONENT_TEST_MODE = 1;
	public static final int INTEGRATION_TEST_MODE = 2;
	public static final int PRODUCTION_MODE = 3;

	public static boolean DEBUG_MODE = false;
	private static final String TAG = KTInstallTracker.class.getSimpleName();

	private static final String PARAM_NAME_EVENT_TYPE = "type";
	private static final String PARAM_NAME_APPLICATION_ID = "appID";
	private static final String PARAM_NAME_DEVICE_ID = "devID";
	private static final String PARAM_NAME_USER_ID = "userID";
	private static final String PARAM_NAME_APP_VER = "vapp";
	private static final String PARAM_NAME_APP_MAJ = "vmaj";
	private static final String PARAM_NAME_DATE = "ts";
	
	private static final int KTADSSTATMANAGER_HIT_TYPE_OPEN_CONFIRM = 3;
	private static final int DEV_ID = 3;



	private static final String FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST = "http://dev-adserver.statserver.example/tracking.html";
	private static final String FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST = "http://adserver.statserver.example/tracking.html";

	private static final String FEED_VALUE_STAT_SERVER_URL_PROD = "http://adserver.statserver.example/tracking.html";

	/**
	 * Read when each hit URL is built on the worker thread, so setServerMode affects every hit
	 * built after the call.
	 */
	private static String STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_PROD;

	/**
	 * 
	 * Only for debug, selects the tracking server
	 * 
	 *  1 => Component test

	 *  2 => Integration test

	 *  3 => Production Mode

	 *  any other value => current server kept

	 *
	 */
	public static void setServerMode(int serverMode)
	{
		switch (serverMode)
		{
			case COMPONENT_TEST_MODE:
				STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_COMPONENT_TEST;
				break;
			case INTEGRATION_TEST_MODE:
				STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_INTEGRATION_TEST;
				break;
			case PRODUCTION_MODE:
				STAT_SERVER_FEEDVALUE_URL = FEED_VALUE_STAT_SERVER_URL_PROD;
				break;
			default:
				if (DEBUG_MODE)
					Log.d(TAG, "No correct serverMode selected : " + serverMode + " old mode kept");
				break;
		}
	}

	private final static String KTINSTALL_TRACKER_COOKIE_NAME = "KTAdsManagerT_";
	private static KTInstallTracker mInstance;
	/**
	 * 15000 ms socket read timeout, boxed because HttpParams.setParameter takes an Object.
	 */
	private final static Integer TIME_OUT = new Integer(15000);
	private final static String KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS = "operations";
	private final static String KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION = "version";

	/**
	 * One thread, so hits are sent one at a time in the order they were queued.
	 */
	private final static ExecutorService sExecService = Executors.newFixedThreadPool(1);

	private UDIDSetReceiver mUdidSetReceiver;

	private KTInstallTracker()
	{

	}

	/**
	 * Arguments are checked on every call, but once the instance exists a later feedValueAppId is
	 * ignored.
	 */
	public static KTInstallTracker getInstance(final Context ctx, final String feedValueAppId)
	{
		if (ctx == null)
		{
			throw new IllegalArgumentException("You must supply a valid Context object");
		}
		if (TextUtils.isEmpty(feedValueAppId))
		{
			throw new IllegalArgumentException("You must supply a valid feedValueAppId");
		}

		if (mInstance == null)
		{
			mInstance = new KTInstallTracker();
			// Without a UDID yet, begin is deferred until the UDID broadcast arrives; the receiver
			// keeps the app id for that call.
			if (!KTUDIDServiceManager.isInitialized())
			{
				// udid isn't already launched
				// set the broadcast receiver then
				// get the udid
				IntentFilter filter = new IntentFilter("com.cyvivik.feedget.udid.ACTION_ON_UDID_SET");
				mInstance.mUdidSetReceiver = mInstance.new UDIDSetReceiver(feedValueAppId);
				ctx.registerReceiver(mInstance.mUdidSetReceiver, filter);
				KTUDIDServiceManager.sync(ctx);
			}
			else
			{
				String UDID = KTUDIDServiceManager.getUDID();
				mInstance.begin(ctx, feedValueAppId, UDID);
			}
		}

		return mInstance;
	}

	private void begin(Context ctx, String feedValueAppId, String UDID)
	{
		// The store name is the prefix plus the app id, e.g. "KTAdsManagerT_42", so each app id
		// keeps its own version and pending list.
		KTCacheManager cacheManager = KTCacheManager.getCacheManager(KTINSTALL_TRACKER_COOKIE_NAME + feedValueAppId, ctx);
		if (cacheManager != null)
		{
			// SendHitRunnable takes the lock of the manager it gets for the same name before
			// rewriting the list.
			synchronized (cacheManager)
			{
				// look if application has been previously written
				String registeredVersion = (String) cacheManager.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION);

				// get the current application version
				String currentVersion = KTAppUtils.getApplicationVersion(ctx);

				// retrieve the operations store on the cookie
				List<KTInstallInfo> operations = (List<KTInstallInfo>) cacheManager.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);

				// if never been initialized
				if (operations == null)
				{
					// create an empty operation list
					operations = new ArrayList<KTInstallInfo>();
				}

				// if it's the first time the user install the application or
				// if the versions are differents
				if (TextUtils.isEmpty(registeredVersion) || !registeredVersion.equalsIgnoreCase(currentVersion))
				{
					// A first install is recorded as an upgrade from version "0".
					if (TextUtils.isEmpty(registeredVersion))
					{
						registeredVersion = "0";
					}
					// set the new version
					cacheManager.cacheObject(currentVersion, KTINSTALL_TRACKER_COOKIE_KEY_INSTALL_VERSION);

					// add the install operation to the list
					Calendar cal = Calendar.getInstance();
					// Timestamp is in milliseconds; it is sent in seconds.
					KTInstallInfo ope = new KTInstallInfo(cal.getTimeInMillis(), registeredVersion, currentVersion);
					operations.add(ope);

					// save operation array
					cacheManager.cacheObject(operations, KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
					// The entry is stored before any hit is sent, so it stays pending until the
					// server answers 200.
					cacheManager.synchronizeKeys();
				}

				// do we have pending operation?
				for (KTInstallInfo installInfo : operations)
				{
					// Every pending entry is sent, including ones left unconfirmed by earlier
					// launches.
					sExecService.execute(new SendHitRunnable(installInfo, ctx, feedValueAppId, UDID));
				}
			}
		}
	}

	@Override
	public void setDebugMode(boolean debugMode)
	{
		DEBUG_MODE = debugMode;
	}

	@Override
	public String componentVersion()
	{
		return null;
	}

	private class UDIDSetReceiver extends BroadcastReceiver
	{
		String mFeedValueAppId;

		public UDIDSetReceiver(String feedValueAppId)
		{
			mFeedValueAppId = feedValueAppId;
		}

		/**
		 * begin runs first, then the receiver unregisters itself, so one registration triggers
		 * begin only once.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String UDID = intent.getStringExtra("com.cyvivik.feedget.udid.EXTRA_UDID");
			mInstance.begin(context, mFeedValueAppId, UDID);
			context.unregisterReceiver(mUdidSetReceiver);
		}
	}

	/**
	 * Example: app id "42", UDID "abc", versions "0" to "1.2", timestamp 1234567 ms gives
	 * "...tracking.html?type=3&appID=42&devID=3&userID=abc&vapp=0&vmaj=1.2&ts=1234". userID is
	 * left out when the UDID is null or empty.
	 */
	private static String createInstallTrackerUrl(String feedValueAppId, String UDID, KTInstallInfo installInfo)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(STAT_SERVER_FEEDVALUE_URL);
		builder.append("?");
		builder.append(PARAM_NAME_EVENT_TYPE);
		builder.append("=");
		builder.append(KTADSSTATMANAGER_HIT_TYPE_OPEN_CONFIRM);
		builder.append("&");
		builder.append(PARAM_NAME_APPLICATION_ID);
		builder.append("=");
		builder.append(feedValueAppId);
		builder.append("&");
		builder.append(PARAM_NAME_DEVICE_ID);
		builder.append("=");
		builder.append(DEV_ID);

		// add the udid if any one
		if (!TextUtils.isEmpty(UDID))
		{
			builder.append("&");
			builder.append(PARAM_NAME_USER_ID);
			builder.append("=");
			builder.append(UDID);
		}

		builder.append("&");
		builder.append(PARAM_NAME_APP_VER);
		builder.append("=");
		// vapp carries the previous version and vmaj the new one.
		builder.append(installInfo.oldVer);

		builder.append("&");
		builder.append(PARAM_NAME_APP_MAJ);
		builder.append("=");
		builder.append(installInfo.newVer);

		builder.append("&");
		builder.append(PARAM_NAME_DATE);
		builder.append("=");
		// Integer division truncates: 1234567 ms becomes 1234.
		builder.append(installInfo.timestamp / 1000);

		String url = builder.toString();
		return url;
	}

	private static class SendHitRunnable implements Runnable
	{
		KTInstallInfo mInstallInfo;
		Context mContext;
		String mFeedValueAppId;
		String mUdid;

		SendHitRunnable(KTInstallInfo installInfo, Context context, String feedValueAppId, String udid)
		{
			mInstallInfo = installInfo;
			mContext = context;
			mFeedValueAppId = feedValueAppId;
			mUdid = udid;
		}

		public void run()
		{
			try
			{
				// Construct the url which has to be called.
				String url = createInstallTrackerUrl(mFeedValueAppId, mUdid, mInstallInfo);

				// We create the get request
				HttpGet request = new HttpGet(url);

				// SO_TIMEOUT bounds only the wait for data on an open socket.
				request.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIME_OUT);

				HttpClient httpClient = new DefaultHttpClient();
				if (DEBUG_MODE)
					Log.d(TAG, url);
				// We send the message and put response in a HttpResponse
				HttpResponse response = httpClient.execute(request);
				if (DEBUG_MODE)
					Log.d(TAG, response.getStatusLine().toString());

				// if the ok code has been return
				if (response.getStatusLine().getStatusCode() == 200)
				{
					// get the cache manager
					KTCacheManager cacheManager = KTCacheManager.getCacheManager(KTINSTALL_TRACKER_COOKIE_NAME + mFeedValueAppId, mContext);
					if (cacheManager == null)
					{
						return;
					}
					synchronized (cacheManager)
					{
						// get the operations from the cache
						List<KTInstallInfo> operations = (List<KTInstallInfo>) cacheManager.decacheObject(KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
						if (operations != null)
						{
							// get back the operation that has been sent to
							// the tracking server from the array
							int index = operations.indexOf(mInstallInfo);
							if (index >= 0)
							{
								operations.remove(index);

								// and update the local value
								cacheManager.cacheObject(operations, KTINSTALL_TRACKER_COOKIE_KEY_OPERATIONS);
								cacheManager.synchronizeKeys();
							}
						}
					}
				}

				// close connection if needed.
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					entity.consumeContent();
				}

			} catch (IllegalStateException e)
			{
				Log.e(TAG, "Error during sending stat", e);
			} catch (IOException e)
			{
				Log.e(TAG, "Error during sending stat", e);
			} catch (IllegalArgumentException e)
			{
				Log.e(TAG, "Error during sending stat", e);
			}
		}
	}
}
