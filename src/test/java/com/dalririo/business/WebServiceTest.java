/*
 * Calls WebService's static methods against BackendServer, which is reset before each test. The
 * first test checks how each answer is parsed. The second records a vote and views, then makes
 * every ".php" endpoint answer 500 and checks each failure value: false, null or -1. After a
 * reset, a push request and a vote get through again.
 */
package com.dalririo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalririo.stub.BackendServer;

import java.net.URI;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web service client against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

	private static final URI PUSH = URI.create("http://push.example/register-android.php?push_token=t&app_version=1");
	private BackendServer server;

	@Before
	public void setUp() {
		server = BackendServer.start();
		server.reset();
	}

	@Test
	public void readsTheServersAnswers() throws Exception {
		ArrayList<custDataset> positions = WebService.getPosData();
		assertEquals(10, positions.size());
		custDataset eight = positions.get(7);
		assertEquals(8, eight.getPosId());
		// The average is a float, compared within 0.001.
		assertEquals(3.75f, eight.getAvgNote(), 0.001f);
		assertEquals(16, eight.getNbPoller());
		assertEquals(210, eight.getNbViews());

		// The same epoch-day formula the server uses: epoch day mod 10 plus 1.
		assertEquals(LocalDate.now(ZoneOffset.UTC).toEpochDay() % 10 + 1, WebService.getPosOfDay());

		server.setDatabaseTime(42);
		custDBDataset db = WebService.getUpDataBase();
		// The database time set on the server is returned as the string "42".
		assertEquals("42", db.getTimestamp());
		assertEquals("http://api.positions.example/dalririo/dalririo.sqlite", db.getUrl());

		ArrayList<ImageInformation> images = WebService.getImages(RuntimeEnvironment.getApplication());
		assertEquals(14, images.size());
		assertEquals("1", images.get(0).getName());
		// Image links come back without the trailing slash.
		assertEquals("http://api.positions.example/dalririo/images/mres", images.get(0).getUrl());
		assertEquals(1, images.get(13).getVersion());
	}

	@Test
	public void sendsVotesAndViewsAndFailsOnErrorStatus() throws Exception {
		assertTrue(WebService.setVote(4, 3, "device 1"));
		assertTrue(WebService.setView(3));
		assertTrue(WebService.setView(3, 2, new Timestamp(86400000L)));
		// setVote(4, 3, "device 1") records vote 4 for position 3 under that device.
		assertEquals(Map.of("device 1", 4), server.getVotes().get(3));
		// Three views of position 3: one from setView(3), plus a count of 2 from the second call.
		assertEquals(Integer.valueOf(3), server.getViews().get(3));
		// The timestamp is sent as milliseconds since the epoch, 86400000 for one day.
		assertTrue(server.getRequests().contains("api.positions.example/dalririo/setSeen.php?posId=3&view=2&day=86400000"));

		// Matches every endpoint whose path contains ".php".
		server.setStatus(".php", 500);
		assertFalse(WebService.setVote(5, 3, "device 1"));
		assertFalse(WebService.setView(3));
		assertFalse(WebService.setView(3, 1, new Timestamp(0)));
		assertNull(WebService.getPosData());
		assertEquals(-1, WebService.getPosOfDay());
		assertNull(WebService.getUpDataBase());
		assertNull(WebService.getImages(RuntimeEnvironment.getApplication()));
		assertNull(WebService.sendPUSHRequestToWebService(PUSH));
		// The rejected vote of 5 left the stored vote at 4.
		assertEquals(Map.of("device 1", 4), server.getVotes().get(3));

		// After the errors, and after a push answer, the client still reaches the server
		server.reset();
		assertNotNull(WebService.sendPUSHRequestToWebService(PUSH));
		assertTrue(WebService.setVote(2, 1, "device 2"));
	}
}
