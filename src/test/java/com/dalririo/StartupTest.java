/*
 * Checks the start from the launcher and GetDataBaseOperation's rules, reading the installed
 * database version from the db_version preference. startReachesHome runs Host.start and checks the
 * position of the day and the locales read. The splash test pauses the shared queue while the
 * activity is set up and watches for its next intent. The database test switches the
 * ConnectivityManager shadow between offline and online and runs the operation through the app's
 * queue, waiting for onPostExecute each time.
 */
package com.dalririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dalririo.business.Constants;
import com.dalririo.operations.GetDataBaseOperation;
import com.dalririo.provider.DalririoContract;
import com.dalririo.stub.BackendServer;
import com.dalririo.ui.activity.HomeActivity;
import com.dalririo.ui.activity.SplashScreenActivity;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start from the launcher, and GetDataBaseOperation's install and update rules. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final BackendServer server = BackendServer.start();

	@Before
	public void setUp() {
		server.reset();
	}

	@Test
	public void startReachesHomeWithInstalledDatabaseAndLocales() {
		// Cleared so the assertion on locales shows the start filled them in.
		DalririoApplication.mAvailableLocaleName = null;
		HomeActivity home = Host.start(null);

		// Position of the day is epoch day mod 10 plus 1, e.g. epoch day 19723 gives 3 + 1 = 4,
		// "Sample position 4".
		int posOfDay = (int) (LocalDate.now(ZoneOffset.UTC).toEpochDay() % 10) + 1;
		assertEquals("Sample position " + posOfDay, ((TextView) home.findViewById(R.id.lblPos1)).getText().toString());
		String[] locales = DalririoApplication.mAvailableLocaleName.clone();
		// Sorted because the order the locales were found in is not fixed.
		Arrays.sort(locales);
		assertEquals(Arrays.asList("en", "fr"), Arrays.asList(locales));
		// The server offers time 1, newer than nothing installed
		assertEquals(1, dbVersion());
	}

	@Test
	public void splashOpensHomeOnlyOnceTheConstantsExist() {
		// With the constants cleared, Home may only open after the splash screen has rebuilt them.
		new Constants().clearConstants();
		// Held until the splash screen is up, so that its operations run while the test watches
		DalririoApplication.getOperationQueue().pause();
		SplashScreenActivity splash;
		try {
			splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		} finally {
			DalririoApplication.getOperationQueue().resume();
		}
		long end = System.currentTimeMillis() + 60000;
		// peek leaves the intent in place, so the class check below can still take it.
		while (shadowOf(splash).peekNextStartedActivity() == null) {
			assertTrue("Home not opened", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Constants.checker is non-null only once the constants were rebuilt.
		assertNotNull("Home opened before the constants", Constants.checker);
		assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerServerDatabaseIsInstalledKeepingUserRows() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be put back after the offline step.
		NetworkInfo network = cm.getActiveNetworkInfo();
		ContentResolver cr = app.getContentResolver();

		// Offline first run: the bundled database
		shadowOf(cm).setActiveNetworkInfo(null);
		runGetDatabase();
		// Offline, the bundled database is installed with version 0.
		assertEquals(0, dbVersion());
		ContentValues row = new ContentValues();
		row.put("POSITION_ID", 3);
		row.put("USER_VOTE", 4);
		// A user row that the later update must keep.
		cr.insert(DalririoContract.TBLUserData.CONTENT_URI, row);

		// Online, the server offers a newer one
		shadowOf(cm).setActiveNetworkInfo(network);
		server.setDatabaseTime(7);
		runGetDatabase();
		// The server's database time 7 is newer than 0, so it is downloaded and its time stored as
		// the version.
		assertEquals(7, dbVersion());
		assertTrue(server.getRequests().contains("api.positions.example/dalririo/dalririo.sqlite"));
		Cursor c = cr.query(DalririoContract.TBLUserData.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		// Exactly the one user row survives the update, with both of its values.
		assertEquals(1, c.getCount());
		assertEquals(3, c.getInt(c.getColumnIndex("POSITION_ID")));
		assertEquals(4, c.getInt(c.getColumnIndex("USER_VOTE")));
		c.close();
		c = cr.query(DalririoContract.TBLPosition.CONTENT_URI, null, null, null, null);
		// The downloaded database brings 10 positions.
		assertEquals(10, c.getCount());
		c.close();

		// The same time again: not fetched
		server.reset();
		server.setDatabaseTime(7);
		runGetDatabase();
		assertEquals(7, dbVersion());
		assertTrue(server.getRequests().contains("api.positions.example/dalririo/getUpDataBase.php"));
		// With the same time 7, only the update check is requested and the file is not downloaded
		// again.
		assertFalse(server.getRequests().contains("api.positions.example/dalririo/dalririo.sqlite"));
	}

	private long dbVersion() {
		// -1 when no version has been stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getLong("db_version", -1);
	}

	/** Runs the operation through the app's queue, as the splash screen does. */
	private void runGetDatabase() {
		// An array so the anonymous subclass can set the flag that runUntil polls.
		final boolean[] done = new boolean[1];
		DalririoApplication.addOperationToQueue(new GetDataBaseOperation(app) {
			@Override
			protected void onPostExecute(Object in) {
				done[0] = true;
			}
		});
		Host.runUntil(() -> done[0], 30000);
	}
}
