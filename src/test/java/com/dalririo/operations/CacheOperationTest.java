package com.dalririo.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.operationqueue.KTOperation;
import com.dalririo.DalririoApplication;
import com.dalririo.Host;
import com.dalririo.stub.BackendServer;
import com.dalririo.utils.UserPositionData;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Views and votes that could not be sent wait in the cache, across restarts, until online. */
@RunWith(RobolectricTestRunner.class)
public class CacheOperationTest {

	private Application app;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = BackendServer.start();
		server.reset();
		restartProcess();
	}

	/**
	 * What a new process has of the sync cache: nothing in memory, only KTCacheManager's files.
	 * The only reflection here: CacheOperation and KTCacheManager keep their state in private
	 * statics, which a test can't drop otherwise.
	 */
	private void restartProcess() throws Exception {
		Field cache = CacheOperation.class.getDeclaredField("mCacheManager");
		cache.setAccessible(true);
		cache.set(null, null);
		Field managers = KTCacheManager.class.getDeclaredField("sCacheManagers");
		managers.setAccessible(true);
		((Map<?, ?>) managers.get(null)).remove("KEYUserPositionData");
	}

	/** Runs the operation on the app's queue and waits for its end. */
	static void run(KTOperation operation, boolean[] done) {
		DalririoApplication.getOperationQueue().addToQueue(operation);
		Host.runUntil(() -> done[0], 20000);
	}

	private void sync() {
		final boolean[] done = { false };
		run(new CacheOperation(app) {
			@Override
			protected void onPostExecute(Object result) {
				done[0] = true;
			}
		}, done);
	}

	private long sent(String path) {
		return server.getRequests().stream().filter(r -> r.contains(path)).count();
	}

	@Test
	public void offlineViewsAndVotesAreKeptThenSentOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		// Two positions viewed offline on the same day are both kept.
		for (int posId : new int[] { 6, 9 }) {
			final boolean[] done = { false };
			run(new AddViewOperation(app, posId) {
				@Override
				protected void onPostExecute(Object result) {
					done[0] = true;
				}
			}, done);
		}
		final boolean[] voted = { false };
		run(new AddVoteOperation(app, 4, 5) {
			@Override
			protected void onPostExecute(Object result) {
				voted[0] = true;
			}
		}, voted);
		sync();
		assertEquals(0, sent("setSeen.php") + sent("vote.php"));

		// After a restart, back online: the next screen's sync sends what was kept
		restartProcess();
		shadowOf(cm).setActiveNetworkInfo(online);
		UserPositionData.synchronize(app);
		Host.runUntil(() -> server.getVotes().containsKey(4) && server.getViews().containsKey(6) && server.getViews().containsKey(9), 20000);
		assertEquals(Integer.valueOf(5), server.getVotes().get(4).values().iterator().next());
		for (int posId : new int[] { 6, 9 }) {
			assertEquals(Integer.valueOf(1), server.getViews().get(posId));
			assertTrue(server.getRequests().stream().anyMatch(r -> r.contains("setSeen.php?posId=" + posId + "&view=1&day=")));
		}

		// What was sent is dropped
		server.reset();
		sync();
		assertEquals(0, sent("setSeen.php") + sent("vote.php"));
	}
}
