/*
 * Turns user actions into operations on the application's shared operation queue: recording a view
 * of a position, recording a vote, and requesting a cache sync. Each method only builds one
 * operation and enqueues it, so when and in what order the work runs is up to the queue.
 */
package com.dalririo.utils;

import android.content.Context;

import com.dalririo.DalririoApplication;
import com.dalririo.operations.AddViewOperation;
import com.dalririo.operations.AddVoteOperation;
import com.dalririo.operations.CacheOperation;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

public class UserPositionData {

	public static void addViewToPosition(Context ctx, int id_position) {
		KTOperationQueue queue = DalririoApplication.getOperationQueue();
		AddViewOperation ope = new AddViewOperation(ctx, id_position);
		queue.addToQueue(ope);
	}

	public static void addVoteToPosition(Context ctx, int id_position, int vote) {
		KTOperationQueue queue = DalririoApplication.getOperationQueue();
		// The vote value is passed through unchanged, with no range check at this level.
		AddVoteOperation ope = new AddVoteOperation(ctx, id_position, vote);
		queue.addToQueue(ope);
	}

	public static void synchronize(Context ctx) {
		KTOperationQueue queue = DalririoApplication.getOperationQueue();
		CacheOperation ope = new CacheOperation(ctx);
		queue.addToQueue(ope);
	}
}
