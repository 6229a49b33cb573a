/*
 * Exercises DalririoProvider through a ContentResolver. The bundled database is installed with an
 * update on database_update, user rows are inserted, and queries on the join routes check names
 * per locale, category links and counts. Routes take an optional locale segment and then an
 * optional id, and a LIMIT in the sort order comes through, giving a single row. The last test
 * also covers the provider before any install, and copying the database out to a file and back.
 */
package com.dalririo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's routes as the screens and operations use them, on the bundled database. */
@RunWith(RobolectricTestRunner.class)
public class DalririoProviderTest {

	/**
	 * Authority prefix that every route is built on.
	 */
	private static final String BASE = "content://com.dalririo.provider/";
	private ContentResolver cr;

	@Before
	public void setUp() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Installs the bundled database as GetDataBaseOperation does. */
	public static void install(ContentResolver cr) {
		ContentValues cv = new ContentValues();
		cv.put(DalririoProvider.PATH_DATABASE_ASSET, "db_files/dalririo.sqlite");
		cr.update(Uri.parse(BASE + "database_update"), cv, null, null);
	}

	/** One column of every row, then closes the cursor. */
	public static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		// An empty cursor yields an empty list. A missing column throws as soon as a row is read,
		// instead of giving null values.
		while (c.moveToNext()) {
			values.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		c.close();
		return values;
	}

	private List<String> query(String path, String column, String selection, String sort) {
		// A null projection returns every column, so any column of the route can be picked by
		// name.
		return column(cr.query(Uri.parse(BASE + path), null, selection, null, sort), column);
	}

	private void userData(int posId, int vote, int pop, int fav) {
		ContentValues cv = new ContentValues();
		cv.put("POSITION_ID", posId);
		cv.put("USER_VOTE", vote);
		cv.put("USER_POP", pop);
		// Every row made here is marked viewed; in the not-seen test, such a row takes its
		// position out of the list.
		cv.put("USER_VIEW", 1);
		cv.put("USER_FAV", fav);
		// The insert answers with the row's URI, which is the posId appended to userdata.
		assertEquals(Uri.parse(BASE + "userdata/" + posId), cr.insert(Uri.parse(BASE + "userdata"), cv));
	}

	@Test
	public void localeJoinsAndLimitedSortOrders() {
		install(cr);
		userData(2, 4, 1, 0);
		userData(9, 2, 1, 1);

		assertEquals(List.of("Catégorie exemple 1", "Catégorie exemple 2", "Catégorie exemple 3", "Catégorie exemple 4"),
				query("category_with_localname/fr", "NAME", null, "CATEGORY._id ASC"));
		// A number after the locale restricts the result to that one id.
		assertEquals(List.of("Position exemple 7"), query("position_with_localname/fr/7", "NAME", null, null));
		// Names sort as text, so "Sample position 10" lands between positions 1 and 5.
		assertEquals(List.of("1", "10", "5"),
				query("position_with_category_with_localename/en/4", "POSID", null, "LOCALENAME.NAME ASC"));
		// Home's and My Bed's loaders: one row, the first in the given order
		assertEquals(List.of("5"), query("position_with_localname/en", "POSID", null, "POSITION.AVGVOTE DESC LIMIT 1"));
		// The selection drops unrated positions, so the lowest-rated position is the one with the
		// lowest nonzero average.
		assertEquals(List.of("6"),
				query("position_with_localname/en", "POSID", "POSITION.AVGVOTE > 0", "POSITION.AVGVOTE ASC LIMIT 1"));
		assertEquals(List.of("8"), query("position_with_localname/en", "POSID", null, "POSITION.NBVIEWS DESC LIMIT 1"));
		// Of the two user rows, position 2 has the higher vote, 4 against 2.
		assertEquals(List.of("Sample position 2"), query("userdata_with_localname/en", "NAME", "USERDATA.USER_VOTE > 0",
				"USERDATA.USER_VOTE DESC LIMIT 1"));
		// Only position 9 was made a favourite.
		assertEquals(List.of("Position exemple 9"),
				query("position_with_userdata_localename/fr", "NAME", "USER_FAV = 1", "LOCALENAME.NAME ASC"));
		assertEquals(List.of("4"), query("position_with_userdata_localename/en/2", "USER_VOTE", null, null));
		// The plain tables, and one position by id
		assertEquals(List.of("7"), query("position/7", "POSID", null, null));
		assertEquals(List.of("cat_1", "cat_2", "cat_3", "cat_4"), query("category", "DEFNAME", null, "_id ASC"));
		assertEquals(28, query("localname", "NAME", null, null).size());
		assertEquals(15, query("positionstocat", "POSITIONS", null, null).size());
	}

	@Test
	public void notSeenCountsAndLocales() {
		install(cr);
		userData(3, 0, 2, 0);

		Cursor count = cr.query(Uri.parse(BASE + "position_not_seen"), new String[] { "Count(_id) AS n" }, null, null, null);
		// The bundled database holds 10 positions and one has a user row, which leaves 9.
		assertEquals(List.of("9"), column(count, "n"));
		List<String> names = query("position_not_seen/en", "NAME", null, "LOCALENAME.NAME ASC");
		assertEquals(9, names.size());
		assertEquals("Sample position 1", names.get(0));
		assertFalse(names.contains("Sample position 3"));

		Cursor perCat = cr.query(Uri.parse(BASE + "position_to_cat_count"), null, null, null, "CATEGORIES ASC");
		// Per-category counts sorted by CATEGORIES: 4 + 4 + 4 + 3 makes the 15 positionstocat rows
		// counted in the previous test.
		assertEquals(List.of("4", "4", "4", "3"), column(perCat, "nbPos"));

		Cursor locales = cr.query(Uri.parse(BASE + "localname_group"), new String[] { "LOCALE" }, null, null, "LOCALE ASC");
		// Gives one row per locale present in the names.
		assertEquals(List.of("en", "fr"), column(locales, "LOCALE"));
	}

	@Test
	public void userDataAndPositionWrites() {
		install(cr);
		userData(5, 0, 1, 0);

		ContentValues cv = new ContentValues();
		cv.put("USER_VOTE", 3);
		// Updating by id reports one changed row.
		assertEquals(1, cr.update(Uri.parse(BASE + "userdata/5"), cv, null, null));
		assertEquals(List.of("3"), query("userdata/5", "USER_VOTE", null, null));

		cv = new ContentValues();
		cv.put("NBVOTES", 4);
		assertEquals(1, cr.update(Uri.parse(BASE + "position/5"), cv, null, null));
		// Position 5's count is now 4; the other counts are the bundled ones.
		assertEquals(List.of("12", "5", "0", "8", "4", "4", "0", "16", "2", "1"),
				query("position", "NBVOTES", null, "POSID ASC"));

		assertEquals(1, cr.delete(Uri.parse(BASE + "userdata/5"), null, null));
		// Deleting the only user row leaves the table empty.
		assertEquals(List.of(), query("userdata", "POSITION_ID", null, null));
	}

	@Test
	public void databaseInstallAndCopyOut() throws Exception {
		// Before any database is installed the provider gives nothing
		assertNull(cr.query(Uri.parse(BASE + "position"), null, null, null, null));
		// Before an install, queries give null and updates give ERROR_CODE instead of throwing.
		assertEquals(DalririoProvider.ERROR_CODE, cr.update(Uri.parse(BASE + "position/1"), new ContentValues(), null, null));

		install(cr);
		assertEquals(10, query("position", "POSID", null, null).size());
		userData(1, 5, 1, 1);

		// get_database copies the installed file out; database_update with a file puts it back
		File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.sqlite");
		ContentValues cv = new ContentValues();
		cv.put(DalririoProvider.PATH_DATABASE_FILE, copy.getAbsolutePath());
		// PATH_DATABASE_FILE names the destination here, and the source for database_update below.
		cr.update(Uri.parse(BASE + "get_database"), cv, null, null);
		assertTrue(copy.length() > 0);

		install(cr);
		// Installing the asset again replaces the database, so the user row made above is gone.
		assertEquals(List.of(), query("userdata", "POSITION_ID", null, null));
		cr.update(Uri.parse(BASE + "database_update"), cv, null, null);
		// Restoring the copy brings back position 1's user row, which the database held when it
		// was copied.
		assertEquals(List.of("1"), query("userdata", "POSITION_ID", null, null));
	}
}
