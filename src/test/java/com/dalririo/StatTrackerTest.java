/*
 * Checks that the stats tracker stores events in its own SQLite database and sends each one once,
 * then deletes it. storedEvents counts rows in the "events" table with a read-only connection.
 * dispatchPeriod runs the main looper 15 seconds ahead and waits until that count drops to 0.
 * count() picks server requests by prefix and a query fragment to check what was sent.
 */
package com.dalririo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.cyvivik.feedget.stats.KTStatTracker;
import com.dalririo.stub.BackendServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stats tracker that DalririoApplication starts. */
@RunWith(RobolectricTestRunner.class)
public class StatTrackerTest {

	private static final String FEEDGET = "tracker.analytics.example/";
	private static final String LAUNCH = "launch-stats.example/launch/dalririo-android.xml";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		BackendServer.start().reset();
	}

	@Test
	public void eventsAreStoredThenEachSentOnceAndDeleted() {
		// The application started the tracker on its first run: install and launch events
		KTStatTracker tracker = KTStatTracker.getInstance();
		tracker.trackView("Home screen");
		tracker.trackAction("Vote");
		// A view with a null name is not stored, so the store holds five rows.
		tracker.trackView(null); // dropped: no name
		assertEquals(5, storedEvents());

		dispatchPeriod();
		List<String> requests = BackendServer.start().getRequests();
		assertEquals(1, count(requests, FEEDGET, "&ty=1&"));
		assertEquals(1, count(requests, FEEDGET, "&ty=2&"));
		// The space in the view name reaches the server as an underscore.
		assertEquals(1, count(requests, FEEDGET, "&a=Home_screen&ty=6&"));
		assertEquals(1, count(requests, FEEDGET, "&a=Vote&ty=7&"));
		assertEquals(1, count(requests, LAUNCH, ""));
		// Five requests for five stored events: each was sent once.
		assertEquals(5, requests.size());

		// The next launch of the same installation: no install event
		BackendServer.start().reset();
		// Starting again for the same installation stores two events, and the one sent with
		// "&ty=1&" is not among them.
		tracker.start(146, "dalririo", app);
		assertEquals(2, storedEvents());
		dispatchPeriod();
		requests = BackendServer.start().getRequests();
		assertEquals(0, count(requests, FEEDGET, "&ty=1&"));
		assertEquals(1, count(requests, FEEDGET, "&ty=2&"));
		assertEquals(1, count(requests, LAUNCH, ""));
	}

	/** Lets the tracker's dispatch period pass, then waits until its store is empty. */
	private void dispatchPeriod() {
		// Advances the main looper's clock by 15 seconds in one call instead of waiting in real
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Host.runUntil(() -> storedEvents() == 0, 30000);
	}

	private long storedEvents() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feedget_analytics.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.queryNumEntries(db, "events");
		} finally {
			db.close();
		}
	}

	/**
	 * part "" matches every request with the prefix.
	 */
	private static int count(List<String> requests, String prefix, String part) {
		int n = 0;
		for (String request : requests) {
			if (request.startsWith(prefix) && request.contains(part))
				n++;
		}
		return n;
	}
}
