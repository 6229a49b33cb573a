/*
 * Builds the old database file the app once used, runs DumpDatabaseOperation on the app's queue,
 * and checks the status it reports and the USERDATA rows it leaves in the provider. The test first
 * installs the bundled database, because the dumped rows are read back through the provider.
 * tearDown removes the old file and any directories that were made for it.
 */
package com.dalririo.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalririo.provider.DalririoProviderTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old 0.8 database's pops and favourites become USERDATA rows. */
@RunWith(RobolectricTestRunner.class)
public class DumpDatabaseOperationTest {

	/** The old database's path; under Robolectric it is on the real file system. */
	private static final File OLD = new File("/data/data/com.dalririo/databases/local_dalririo0_8.db");
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<File> created = new ArrayList<File>();

	@After
	public void tearDown() {
		OLD.delete();
		// Deletes from the end first. created holds the outermost missing directory at index 0, so
		// walking backwards removes each child before its parent, which File.delete needs because
		// it fails on a non-empty directory.
		for (int i = created.size() - 1; i >= 0; i--) {
			created.get(i).delete();
		}
	}

	private void oldDatabase(Object[]... rows) {
		// Records only the ancestors that don't exist yet, each inserted at the front, so tearDown
		// removes what this test made and nothing that was already there.
		for (File dir = OLD.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			created.add(0, dir);
		}
		OLD.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(OLD, null);
		db.execSQL("CREATE TABLE Position (tag TEXT, usrVote INTEGER, usrPop INTEGER, favorite INTEGER, id_local INTEGER)");
		for (Object[] row : rows) {
			db.execSQL("INSERT INTO Position VALUES (?, ?, ?, ?, ?)", row);
		}
		db.close();
	}

	private Object dump() {
		final Object[] status = { null };
		final boolean[] done = { false };
		// onPostExecute stores the operation's result and raises the flag that run waits on, so
		// the status is set by the time it is returned.
		CacheOperationTest.run(new DumpDatabaseOperation(app) {
			@Override
			protected void onPostExecute(Object result) {
				status[0] = result;
				done[0] = true;
			}
		}, done);
		return status[0];
	}

	@Test
	public void popsAndFavouritesAreDumpedOnce() throws Exception {
		DalririoProviderTest.install(app.getContentResolver());
		// With no old file there is nothing to dump.
		assertEquals(DumpDatabaseOperation.STATUS_NOT_NECESSARY, dump());

		// An old file without rows, or one that is no database
		oldDatabase();
		assertEquals(DumpDatabaseOperation.STATUS_ERROR, dump());
		Files.write(OLD.toPath(), "not a database".getBytes());
		assertEquals(DumpDatabaseOperation.STATUS_ERROR, dump());
		OLD.delete();

		// As read back below, pos_6, with no vote, pop or favourite, gives no USERDATA row. pos_5,
		// whose usrPop the dump does not turn into a pop, still gets a row with pop 0.
		oldDatabase(new Object[] { "pos_1", 4, 2131492951, 0, 1 }, new Object[] { "pos_2", 0, 2131492951, 0, 2 },
				new Object[] { "pos_3", 0, 2131492950, 1, 3 }, new Object[] { "pos_4", 0, 0, 1, 4 },
				new Object[] { "pos_5", 0, 7, 0, 5 }, new Object[] { "pos_6", 0, 0, 0, 6 });
		assertEquals(DumpDatabaseOperation.STATUS_DUMPED, dump());
		assertFalse(OLD.exists());
		// Each result is POSITION_ID, a colon, then vote, pop, view and favourite run together:
		// "1:4110" is position 1 with vote 4, pop 1, view 1 and no favourite.
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.dalririo.provider/userdata"),
				new String[] { "POSITION_ID || ':' || USER_VOTE || USER_POP || USER_VIEW || USER_FAV AS row" }, null,
				null, "POSITION_ID ASC");
		assertEquals(List.of("1:4110", "2:0210", "3:0311", "4:0011", "5:0010"), DalririoProviderTest.column(c, "row"));

		// The first dump deleted the old file, so a second run finds nothing to do.
		assertEquals(DumpDatabaseOperation.STATUS_NOT_NECESSARY, dump());
	}
}
