/*
 * Contract for background event sending: call init with callbacks first, then dispatch batches,
 * then stop.
 */
package com.cyvivik.feedget.stats;

interface KTDispatcher {

	interface KTDispatcherCallbacks {
		abstract void eventDispatched(long trackerId);

		abstract void dispatchFinished();
	}

	void init(KTDispatcherCallbacks callBack);

	void stop();

	void dispatchEvents(KTEvent[] events);

}
