/*
 * Sends events over HTTP GET on a dedicated HandlerThread. init starts the thread. dispatchEvents
 * wraps each batch in a task posted to that thread's Handler, so tasks run one after another. A
 * task makes up to five passes, sending at most thirty events per pass. Only an HTTP 200 removes
 * an event and fires eventDispatched; failed events wait for the next pass. The last status code
 * is kept across tasks and drives a randomized, doubling back-off. Both callbacks run on the
 * dispatcher thread.
 */
package com.cyvivik.feedget.stats;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class KTNetworkDispatcher implements KTDispatcher {

	private static final int MAX_EVENTS_PER_PIPELINE = 30;
	private static final int MAX_SEQUENTIAL_REQUESTS = 5;
	private static final long MIN_RETRY_INTERVAL = 2;

	private static final String TAG = "KTNetworkDispatcher";

	static boolean debugMode = false;

	private DispatcherThread dispatcherThread;

	@Override
	public void dispatchEvents(KTEvent[] events) {
		if (dispatcherThread != null) {
			dispatcherThread.dispatchEvents(events);
		}
	}

	private static class DispatcherThread extends HandlerThread {
		/**
		 * Removes the sent event from the current task's list and reports its id to the callbacks.
		 */
		public void requestSent(KTEvent event) {
			// remove is true only if the event is still in the running task, so its id is reported
			// at most once per task.
			if (currentTask != null && currentTask.events.remove(event)) {
				callbacks.eventDispatched(event.mEventId);
			}
		}

		public void serverError(int error) {
			lastStatusCode = error;
		}

		private int maxEventsPerRequest = MAX_EVENTS_PER_PIPELINE;
		private Handler handlerExecuteOnDispatcherThread;
		private AsyncDispatchTask currentTask = null;

		public void dispatchEvents(KTEvent[] events) {
			// The Handler exists only after onLooperPrepared has run on the new thread, so a batch
			// given before then is dropped.
			if (handlerExecuteOnDispatcherThread != null) {
				AsyncDispatchTask task = new AsyncDispatchTask(events);
				handlerExecuteOnDispatcherThread.post(task);
			}
		}

		@Override
		protected void onLooperPrepared() {
			// Created on the dispatcher thread, so the Handler binds to that thread's looper and
			// every posted task runs there.
			handlerExecuteOnDispatcherThread = new Handler();
		}

		private DispatcherThread(KTDispatcherCallbacks initCallbacks) {
			super("DispatcherThread");
			callbacks = initCallbacks;
		}

		private class AsyncDispatchTask implements Runnable {
			private final LinkedList<KTEvent> events = new LinkedList<KTEvent>();

			public AsyncDispatchTask(KTEvent[] eventsToSend) {
				Collections.addAll(events, eventsToSend);
			}

			@Override
			public void run() {
				currentTask = AsyncDispatchTask.this;
				int sequentialRequests = 0;
				boolean shouldRetryDispatching = true;

				// The post-increment test passes for counter values 0 to 4, so there are at most
				// five passes. The loop ends early once every event is sent or an exception stops
				// it.
				while (shouldRetryDispatching
						&& sequentialRequests++ < MAX_SEQUENTIAL_REQUESTS
						&& events.size() > 0) {
					try {
						if (debugMode) {
							Log.d(TAG, "AsyncDispatchTask running");
						}
						long sleepSeconds = 0L;

						// back off randomly while the server reports being overloaded
						if (lastStatusCode == 500 || lastStatusCode == 503) {
							// Example: with retryInterval 2, the sleep is 0 or 1 second and the
							// interval becomes 4. Doubling stops once the interval reaches 256, so
							// later sleeps stay below 256 seconds.
							sleepSeconds = (long) (Math.random() * retryInterval);
							if (retryInterval < 256) {
								retryInterval *= 2;
							}
						} else {
							retryInterval = MIN_RETRY_INTERVAL;
						}

						Thread.sleep(1000L * sleepSeconds);

						dispatchSomePendingEvents();

					} catch (InterruptedException e) {
						Log.e(TAG, "Couldn't sleep.", e);
						// Any of these stops further passes for this task; unsent events stay
						// unsent, and dispatchFinished still runs.
						shouldRetryDispatching = false;
					} catch (IOException e) {
						Log.e(TAG, "Problem with socket or streams.", e);
						shouldRetryDispatching = false;
					} catch (HttpException e) {
						Log.e(TAG, "Problem with http streams.", e);
						shouldRetryDispatching = false;
					}
				}
				if (debugMode) {
					Log.d(TAG, "AsyncDispatchTask stopped");
				}
				callbacks.dispatchFinished();
				currentTask = null;
			}

			private void dispatchSomePendingEvents() throws IOException,
					ParseException, HttpException {

				// Iterates a snapshot, so requestSent can remove from events mid-loop without
				// breaking the iteration.
				KTEvent[] batch = events.toArray(new KTEvent[events.size()]);
				for (int i = 0; i < batch.length
						&& i < maxEventsPerRequest; i++) {
					KTEvent event = batch[i];
					if (debugMode) {
						Log.d(TAG, "trying to send request[" + event.mEventId
								+ "] :" + event.getRequest());
					}

					HttpClient client = new DefaultHttpClient();

					try {
						// Execute HTTP Get Request
						HttpGet request = new HttpGet(event.getRequest());
						HttpResponse response = client.execute(request);
						int statusCode = response.getStatusLine()
								.getStatusCode();

						// Only HTTP 200 counts as sent; the last code is recorded for the next
						// pass's back-off.
						if (statusCode == 200) {
							lastStatusCode = statusCode;
							requestSent(event);
							if (debugMode) {
								Log.d(TAG,
										"Request sent:" + event.getRequest());
							}
						} else {
							serverError(statusCode);
							Log.e(TAG,
									"error sending request, error code:"
											+ statusCode);
						}

					} catch (IllegalArgumentException e) {
						// A failure of one request is logged and skipped; the pass moves on to the
						// next event and lastStatusCode keeps its previous value.
						Log.e(TAG, "error sending request", e);
					} catch (ClientProtocolException e) {
						Log.e(TAG, "error sending request", e);
					} catch (IOException e) {
						Log.e(TAG, "error sending request", e);
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			}

			public KTEvent removeNextEvent() {
				return events.poll();
			}
		}

		private final KTDispatcherCallbacks callbacks;
		private int lastStatusCode;
		private long retryInterval;

	}

	public void waitForThreadLooper() {
		// getLooper blocks until the thread has created its looper. Call this only after init,
		// since dispatcherThread is null before that.
		dispatcherThread.getLooper();
	}

	@Override
	public void stop() {
		// Quitting the looper drops tasks that are posted but not yet started; a task already
		// running is not interrupted and finishes its passes.
		if (dispatcherThread != null && dispatcherThread.getLooper() != null) {
			dispatcherThread.getLooper().quit(); // TODO maybe quit after
													// current task is finished
													// ?
			dispatcherThread = null;
		}
	}

	@Override
	public void init(KTDispatcherCallbacks callBacks) {
		stop();
		dispatcherThread = new DispatcherThread(callBacks);
		dispatcherThread.start();
	}
}
