package com.cyvivik.feedget.cachemanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps Serializable objects by key across launches: one folder per manager name under
 * getFilesDir(), one file per key. cacheObject writes the file at once. Objects are also kept in
 * memory, so decacheObject gives back the same instance until the next cacheObject for that key.
 */
public class KTCacheManager
{
	static final String TAG = "KTCacheManager";

	private static final HashMap<String, KTCacheManager> sCacheManagers = new HashMap<String, KTCacheManager>();

	private boolean mDebugMode = false;
	private final File mDirectory;
	private final HashMap<String, Object> mObjects = new HashMap<String, Object>();

	private KTCacheManager(File directory)
	{
		mDirectory = directory;
		mDirectory.mkdirs();
	}

	/**
	 * Always the same manager for the same name, so callers may synchronize on it.
	 */
	public static synchronized KTCacheManager getCacheManager(String name, Context context)
	{
		KTCacheManager cacheManager = sCacheManagers.get(name);
		if (cacheManager == null)
		{
			cacheManager = new KTCacheManager(new File(context.getFilesDir(), name));
			sCacheManagers.put(name, cacheManager);
		}
		return cacheManager;
	}

	public void setDebugMode(boolean debugMode)
	{
		mDebugMode = debugMode;
	}

	public synchronized void cacheObject(Object object, String key)
	{
		mObjects.put(key, object);
		writeObject(key, object);
	}

	/**
	 * Returns null when nothing was kept for this key, or when its file cannot be read.
	 */
	public synchronized Object decacheObject(String key)
	{
		if (!mObjects.containsKey(key))
		{
			mObjects.put(key, readObject(key));
		}
		return mObjects.get(key);
	}

	/**
	 * Writes again every object kept in memory, so changes made in place to a decached object reach
	 * the disk.
	 */
	public synchronized void synchronizeKeys()
	{
		for (Map.Entry<String, Object> entry : mObjects.entrySet())
		{
			writeObject(entry.getKey(), entry.getValue());
		}
	}

	private void writeObject(String key, Object object)
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDirectory, key)));
			try
			{
				out.writeObject(object);
			} finally
			{
				out.close();
			}
			if (mDebugMode)
				Log.d(TAG, "Object written for key : " + key);
		} catch (IOException e)
		{
			Log.e(TAG, "Error writing key : " + key, e);
		}
	}

	private Object readObject(String key)
	{
		File file = new File(mDirectory, key);
		if (!file.exists())
		{
			return null;
		}
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try
			{
				return in.readObject();
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			Log.e(TAG, "Error reading key : " + key, e);
		} catch (ClassNotFoundException e)
		{
			Log.e(TAG, "Error reading key : " + key, e);
		}
		return null;
	}
}
