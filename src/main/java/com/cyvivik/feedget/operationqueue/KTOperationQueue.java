/*
 * Wraps one static executor whose work queue is a PriorityBlockingQueue, so pending KTOperations
 * run highest priority first by their compareTo. All state is static and shared by every instance:
 * each constructor replaces the executor and the parallel limit, and addToQueue, pause and resume
 * rebuild the executor when it is missing or shut down. The cancel methods act only on a live
 * executor.
 */
package com.cyvivik.feedget.operationqueue;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KTOperationQueue 
{
	static final String TAG = "KTOperationQueue";
	
	static final String DATE_LAST_BUILD ="03/01/2012";
	static final String COMPONENT_VERSION = "KTOperationQueue 2.0.1";
	static final String DESCRIPTION = COMPONENT_VERSION+" @ "+DATE_LAST_BUILD;
	/**
	 * Read once by KTOperation when that class initializes; changes after that do not reach its
	 * DEBUG_MODE.
	 */
	static boolean mDebugMode = false;

	/**
	 * Permet d'activer le 'niveau trace' pour déboguer
	 * 
	 * @param debugMode
	 */
	public static void setDebugMode(boolean debugMode)
	{
		mDebugMode = debugMode;
	}

	/**
	 * Return the component version
	 * 
	 * @return
	 */
	public String componentVersion()
	{
		return DESCRIPTION;
	}

	static KTOperationQueueThreadPoolExecutor sExecService = null;
	static int sMaxParallelOperations = 3;

	public KTOperationQueue()
	{
		this(sMaxParallelOperations);
	}

	public KTOperationQueue(int nbMaxParallelOperations)
	{
		sMaxParallelOperations = nbMaxParallelOperations;
		// Discards the reference to any executor built by an earlier instance.
		sExecService = new KTOperationQueueThreadPoolExecutor(0, sMaxParallelOperations, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
	}

	public void addToQueue(final KTOperation ope)
	{
		if (sExecService == null || sExecService.isShutdown())
		{
			// Rebuilding here lets the queue accept work again after cancelAndFreeMemory has shut
			// it down.
			sExecService = new KTOperationQueueThreadPoolExecutor(0, sMaxParallelOperations, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		}

		sExecService.execute(ope);
	}

	public void pause()
	{
		if (sExecService == null || sExecService.isShutdown())
		{
			sExecService = new KTOperationQueueThreadPoolExecutor(0, sMaxParallelOperations, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		}
		sExecService.pause();
	}

	public void resume()
	{
		if (sExecService == null || sExecService.isShutdown())
		{
			sExecService = new KTOperationQueueThreadPoolExecutor(0, sMaxParallelOperations, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
		}
		sExecService.resume();
	}

	public static void setMaxParallelOperationNumber(int maxParallelOpe)
	{
		sMaxParallelOperations = maxParallelOpe;
		// With no live executor the new limit is only stored and applied when the next one is
		// built.
		if (sExecService != null && !sExecService.isShutdown())
			sExecService.setMaximumPoolSize(maxParallelOpe);
	}
	
	public void cancelAndFreeMemory()
	{
		if (sExecService != null && !sExecService.isShutdown())
			sExecService.shutdownNow();
	}
	
	public void cancelAllOperations(){
		if (sExecService != null && !sExecService.isShutdown())
			sExecService.shutdownAllOperations();;
	}
	
	public void cancelOperationWithType(int type){
		if (sExecService != null && !sExecService.isShutdown())
			sExecService.shutdownOperationWithType(type);;
	}
}
