package com.cyvivik.feedget.operationqueue;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs KTOperation objects only. Each step of an operation's life is sent to KTOperation.sHandler,
 * so addedToQueue, onPreExecute and onPostExecute run on the handler's thread, in that order.
 */
class KTOperationQueueThreadPoolExecutor extends ThreadPoolExecutor
{
	static final String TAG = "KTOperationQueueThreadPoolExecutor";

	private boolean isPaused = false;
	private final ReentrantLock pauseLock = new ReentrantLock();
	private final Condition unpaused = pauseLock.newCondition();

	public KTOperationQueueThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		// With an unbounded queue no thread beyond the core size is ever started, so the core size
		// follows the maximum; idle threads still end after keepAliveTime.
		setCorePoolSize(maximumPoolSize);
		allowCoreThreadTimeOut(true);
	}

	@Override
	public void setMaximumPoolSize(int maximumPoolSize)
	{
		// The core size may never be above the maximum, so when shrinking it is lowered first.
		if (maximumPoolSize < getCorePoolSize())
			setCorePoolSize(maximumPoolSize);
		super.setMaximumPoolSize(maximumPoolSize);
		setCorePoolSize(maximumPoolSize);
	}

	@Override
	public void execute(Runnable command)
	{
		// Sent before the operation can start, so addedToQueue comes before onPreExecute.
		KTOperation.sHandler.obtainMessage(KTOperation.MESSAGE_ADDED_TO_QUEUE, new KTOperationResult((KTOperation) command, null)).sendToTarget();
		super.execute(command);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r)
	{
		super.beforeExecute(t, r);
		pauseLock.lock();
		try
		{
			while (isPaused)
				unpaused.await();
		} catch (InterruptedException ie)
		{
			t.interrupt();
		} finally
		{
			pauseLock.unlock();
		}
		// onPreExecute is only posted: doInBackground does not wait for it.
		KTOperation.sHandler.obtainMessage(KTOperation.MESSAGE_PRE_EXECUTE, new KTOperationResult((KTOperation) r, null)).sendToTarget();
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		super.afterExecute(r, t);
		KTOperation ope = (KTOperation) r;
		KTOperation.sHandler.obtainMessage(KTOperation.MESSAGE_POST_EXECUTE, new KTOperationResult(ope, ope.result)).sendToTarget();
	}

	/**
	 * Operations not started yet wait until resume. Running ones go on.
	 */
	public void pause()
	{
		pauseLock.lock();
		try
		{
			isPaused = true;
			if (KTOperationQueue.mDebugMode)
				Log.d(TAG, "Queue paused");
		} finally
		{
			pauseLock.unlock();
		}
	}

	public void resume()
	{
		pauseLock.lock();
		try
		{
			isPaused = false;
			unpaused.signalAll();
			if (KTOperationQueue.mDebugMode)
				Log.d(TAG, "Queue resumed");
		} finally
		{
			pauseLock.unlock();
		}
	}

	/**
	 * Removes and cancels the waiting operations; running ones finish and the executor stays
	 * usable.
	 */
	public void shutdownAllOperations()
	{
		ArrayList<Runnable> waiting = new ArrayList<Runnable>();
		getQueue().drainTo(waiting);
		for (Runnable r : waiting)
		{
			((KTOperation) r).cancel();
		}
		if (KTOperationQueue.mDebugMode)
			Log.d(TAG, waiting.size() + " operations cancelled");
	}

	/**
	 * Same as shutdownAllOperations, for the waiting operations of the given type only.
	 */
	public void shutdownOperationWithType(int type)
	{
		// The queue's iterator works on a copy, so removing while iterating is safe.
		for (Runnable r : getQueue())
		{
			KTOperation ope = (KTOperation) r;
			if (ope.type == type && remove(ope))
			{
				ope.cancel();
				if (KTOperationQueue.mDebugMode)
					Log.d(TAG, "Operation of type " + type + " cancelled");
			}
		}
	}
}
