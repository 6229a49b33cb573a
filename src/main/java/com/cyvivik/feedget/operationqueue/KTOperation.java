/*
 * Defines a prioritised task: run calls doInBackground and stores its result, while callbacks
 * reach subclasses through sHandler as messages carrying a KTOperationResult. Once isCancelled is
 * set the handler drops pre-execute, progress and post-execute callbacks, and compareTo lets a
 * priority queue yield the highest priority first.
 */
package com.cyvivik.feedget.operationqueue;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public abstract class KTOperation implements Runnable, Comparable<KTOperation>
{
	static final String TAG = "KTOperation";
	/*
	 * Message types: used by result handler.
	 */
	static final int NO_TYPE = 0;
	static final int MESSAGE_ADDED_TO_QUEUE = 0x1;
	static final int MESSAGE_PRE_EXECUTE = 0x2;
	static final int MESSAGE_PUBLISH_PROGRESS = 0x3;
	static final int MESSAGE_POST_EXECUTE = 0x4;
	static final int MESSAGE_CANCEL = 0x5;
	public static final int PRIORITY_VERY_LOW = 1;
	public static final int PRIORITY_LOW = 3;
	public static final int PRIORITY_NORMAL = 5;
	public static final int PRIORITY_HIGH = 7;
	public static final int PRIORITY_VERY_HIGH = 10;
	public int priority = PRIORITY_LOW;
	public int type = NO_TYPE;
	/**
	 * Copied once when this class initializes, so later KTOperationQueue.setDebugMode calls do not
	 * change it.
	 */
	static final boolean DEBUG_MODE = KTOperationQueue.mDebugMode;
	/**
	 * Volatile because onCancelled sets it on the handler's thread while run, called by the
	 * queue's executor, reads it.
	 */
	volatile boolean isCancelled = false;

	public KTOperation(int priority)
	{
		this.priority = priority;
	}

	public KTOperation()
	{
		this(PRIORITY_LOW);
	}

	public void run()
	{
		if (!isCancelled)
		{
			Thread t = Thread.currentThread();
			if (DEBUG_MODE)
				Log.d(TAG, "Thread with priority : " + t.getPriority());
			if (DEBUG_MODE)
				Log.d(TAG, "KTOperation with priority : " + priority + " start executing");
			result = doInBackground();
			if (DEBUG_MODE)
				Log.d(TAG, "KTOperation with priority : " + priority + " executed");
		}
	}

	public int compareTo(KTOperation other)
	{
		// Reversed subtraction puts higher priority first: this 7 against other 3 gives -4, so
		// this sorts ahead.
		return other.priority - priority;
	}

	protected void addedToQueue()
	{
		// Implement this
	};

	protected void onPreExecute()
	{
		// Implement this
	};

	protected void onProgressUpdate(final Object in)
	{
		// Implement this
	}

	protected abstract Object doInBackground();

	volatile Object result;

	protected void onPostExecute(final Object in)
	{
		// Implement this
	}

	/**
	 * A subclass overriding this must call it, or isCancelled stays false and later callbacks
	 * still fire.
	 */
	protected void onCancelled()
	{
		isCancelled = true;
	}

	void cancel()
	{
		// Cancellation is asynchronous: isCancelled is set only when the handler processes this
		// message, so run may already have begun.
		sHandler.obtainMessage(MESSAGE_CANCEL, new KTOperationResult(this, null)).sendToTarget();
	}

	/**
	 * Provide a way for the developer to update the UI Thread during the doInBackGround() method
	 * 
	 * @param result
	 */
	public void publishProgress(final Object result)
	{
		sHandler.obtainMessage(MESSAGE_PUBLISH_PROGRESS, new KTOperationResult(this, result)).sendToTarget();
	}

	// Handler to handle UI events from the background thread
	static Handler sHandler = new InternalHandler();

	/**
	 * sHandler uses the no-argument constructor, so messages are handled on the Looper of the
	 * thread that initialized KTOperation.
	 */
	static class InternalHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			KTOperationResult result = (KTOperationResult) msg.obj;
			switch (msg.what)
			{
				case MESSAGE_ADDED_TO_QUEUE:
					result.operation.addedToQueue();
					break;
				case MESSAGE_PRE_EXECUTE:
					if (!result.operation.isCancelled)
					{
						result.operation.onPreExecute();
					}
					break;
				case MESSAGE_POST_EXECUTE:
					if (!result.operation.isCancelled)
					{
						result.operation.onPostExecute(result.result);
					}
					break;
				case MESSAGE_PUBLISH_PROGRESS:
					if (!result.operation.isCancelled)
					{
						result.operation.onProgressUpdate(result.result);
					}
					break;
				case MESSAGE_CANCEL:
					result.operation.onCancelled();
					break;
				default:
					break;
			}
		}
	}
}
