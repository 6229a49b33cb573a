package com.dalririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.installtracker.KTInstallTracker;
import com.dalririo.stub.BackendServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The install tracker, launched as an application would on each start. */
@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest {

	private static final String HIT = "adserver.statserver.example/tracking.html?type=3&appID=146&devID=3&userID=udid-20&vapp=";

	private final Application app = RuntimeEnvironment.getApplication();
	private final KTCacheManager store = KTCacheManager.getCacheManager("KTAdsManagerT_146", app);

	@Before
	public void setUp() {
		BackendServer.start().reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "udid-20");
	}

	@Test
	public void installIsSentWithTheUdidAndKeptUntilTheServerAccepts() throws Exception {
		BackendServer server = BackendServer.start();
		server.setStatus("tracking.html", 500);
		launch();
		Host.runUntil(() -> hits().size() == 1, 30000);
		assertTrue(hits().get(0), hits().get(0).startsWith(HIT + "0&vmaj=1.0&ts="));
		assertEquals(1, pending());

		// Next launch: the refused hit is sent again and dropped once accepted
		server.setStatus("tracking.html", 200);
		launch();
		Host.runUntil(() -> hits().size() == 2 && pending() == 0, 30000);
		assertEquals(hits().get(0), hits().get(1));

		// Nothing more on a launch of the same version; a new version is sent, to the server chosen
		launch();
		assertEquals(0, pending());
		store.cacheObject("0.9", "version");
		KTInstallTracker.setServerMode(KTInstallTracker.COMPONENT_TEST_MODE);
		try {
			launch();
			Host.runUntil(() -> hits().size() == 3 && pending() == 0, 30000);
		} finally {
			KTInstallTracker.setServerMode(KTInstallTracker.PRODUCTION_MODE);
		}
		assertTrue(hits().get(2), hits().get(2).startsWith("dev-" + HIT + "0.9&vmaj=1.0&ts="));
	}

	/**
	 * A new start of the application: the tracker is a singleton for the process, so the one
	 * made by an earlier start here is dropped (reflection, as the library has no reset).
	 */
	private void launch() throws Exception {
		Field instance = KTInstallTracker.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		KTInstallTracker.getInstance(app, "146");
	}

	private int pending() {
		return ((List<?>) store.decacheObject("operations")).size();
	}

	private List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (String request : BackendServer.start().getRequests()) {
			if (request.contains("tracking.html"))
				hits.add(request);
		}
		return hits;
	}
}
