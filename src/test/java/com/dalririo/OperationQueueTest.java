/*
 * Drives the application's operation queue with Op, which logs each lifecycle step and whether it
 * ran on the main looper, and can block in doInBackground on a latch. Gated operations fill both
 * parallel slots, so the test can queue work behind them, pause, resume and cancel, then release
 * the gates and check the order. running and maxRunning record how many bodies ran at once. The
 * queue and its maximum are shared static state, so the finally block resumes the queue and sets
 * the maximum back to 1.
 */
package com.dalririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvivik.feedget.operationqueue.KTOperation;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's operation queue. */
@RunWith(RobolectricTestRunner.class)
public class OperationQueueTest {

	/**
	 * Synchronized because worker threads and the main thread both append.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * Highest value running reached; it shows the queue never ran more operations than its
	 * maximum.
	 */
	private final AtomicInteger maxRunning = new AtomicInteger();

	/** Logs each step with the thread it ran on; a gate waits until it is opened. */
	private class Op extends KTOperation {
		final String name;
		/**
		 * A count of zero for ungated operations makes await return at once.
		 */
		final CountDownLatch gate;

		Op(String name, int priority, int type, boolean gated) {
			super(priority);
			this.name = name;
			// The inherited type field is what cancelOperationWithType matches on, here 9.
			this.type = type;
			this.gate = new CountDownLatch(gated ? 1 : 0);
		}

		private void step(String step) {
			log.add(name + " " + step + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " worker"));
		}

		@Override
		protected void addedToQueue() {
			step("added");
		}

		@Override
		protected void onPreExecute() {
			step("pre");
		}

		@Override
		protected Object doInBackground() {
			// Counts this body in and keeps the peak, e.g. 1 then 2 when the two gated bodies
			// overlap.
			maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			step("run");
			// The log shows the progress value delivered on the main thread as "<name>% main".
			publishProgress(name + "%");
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			running.decrementAndGet();
			return name + "!";
		}

		@Override
		protected void onProgressUpdate(Object in) {
			step("progress " + in);
		}

		@Override
		protected void onPostExecute(Object in) {
			step("post " + in);
		}

		@Override
		protected void onCancelled() {
			// Keeps the base class's cancel handling before logging.
			super.onCancelled();
			step("cancelled");
		}
	}

	@Test
	public void operationsRunByPriorityWithinTheMaximumAndCanBePausedOrCancelled() throws Exception {
		KTOperationQueue queue = DalririoApplication.getOperationQueue();
		// With two slots, g1 and g2 hold every slot until their gates open.
		KTOperationQueue.setMaxParallelOperationNumber(2);
		try {
			Op gate1 = new Op("g1", KTOperation.PRIORITY_LOW, 0, true);
			Op gate2 = new Op("g2", KTOperation.PRIORITY_LOW, 0, true);
			queue.addToQueue(gate1);
			queue.addToQueue(gate2);
			Host.runUntil(() -> log.contains("g1 run worker") && log.contains("g2 run worker"), 30000);

			queue.addToQueue(new Op("low", KTOperation.PRIORITY_LOW, 0, false));
			queue.addToQueue(new Op("high", KTOperation.PRIORITY_VERY_HIGH, 0, false));
			queue.addToQueue(new Op("typed", KTOperation.PRIORITY_VERY_HIGH, 9, false));
			// The typed operation is cancelled while still waiting, so it never runs.
			queue.cancelOperationWithType(9);
			queue.pause();
			// Frees a slot while the queue is paused; g1 still finishes, but nothing waiting may
			// start.
			gate1.gate.countDown();
			Host.runUntil(() -> log.contains("g1 post g1! main"), 30000);
			// The sleep and the extra idle give a paused queue the chance to start something
			// wrongly before the check.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse("ran while paused", log.contains("high run worker"));
			queue.resume();
			// high was queued after low but runs first, since its priority is higher.
			Host.runUntil(() -> log.contains("high post high! main"), 30000);
			gate2.gate.countDown();
			// Opening g2's gate frees the second slot, and low runs last.
			Host.runUntil(() -> log.contains("low post low! main"), 30000);

			assertEquals(2, maxRunning.get());
			// doInBackground does not wait for onPreExecute, which is only posted
			assertTrue(log.contains("high run worker"));
			assertEquals(Arrays.asList("high added main", "high pre main", "high progress high% main", "high post high! main"),
					only("high", " main"));
			assertEquals(Arrays.asList("typed added main", "typed cancelled main"), only("typed", ""));
			// Four bodies ran: the two gated ones, then high, then low; the cancelled typed one
			// never did.
			List<String> runs = only(" run ", "");
			assertEquals(4, runs.size());
			assertEquals(Arrays.asList("high run worker", "low run worker"), runs.subList(2, 4));

			// Cancel all: the waiting operations never run
			log.clear();
			Op gate3 = new Op("g3", KTOperation.PRIORITY_LOW, 0, true);
			Op gate4 = new Op("g4", KTOperation.PRIORITY_LOW, 0, true);
			queue.addToQueue(gate3);
			queue.addToQueue(gate4);
			Host.runUntil(() -> log.contains("g3 run worker") && log.contains("g4 run worker"), 30000);
			queue.addToQueue(new Op("waiting", KTOperation.PRIORITY_HIGH, 0, false));
			// Cancels only the waiting operation; g3 and g4 are already running and still reach
			// onPostExecute.
			queue.cancelAllOperations();
			gate3.gate.countDown();
			gate4.gate.countDown();
			Host.runUntil(() -> log.contains("g3 post g3! main") && log.contains("g4 post g4! main")
					&& log.contains("waiting cancelled main"), 30000);
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			// The waiting operation logs added and cancelled and never runs.
			assertEquals(Arrays.asList("waiting added main", "waiting cancelled main"), only("waiting", ""));
		} finally {
			queue.resume();
			KTOperationQueue.setMaxParallelOperationNumber(1);
		}
	}

	/**
	 * Keeps log lines containing word and ending with end; an empty end keeps every line that
	 * contains word.
	 */
	private List<String> only(String word, String end) {
		List<String> lines = new ArrayList<String>();
		for (String line : log) {
			if (line.contains(word) && line.endsWith(end))
				lines.add(line);
		}
		return lines;
	}
}
