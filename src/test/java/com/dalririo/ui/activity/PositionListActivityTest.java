/*
 * Tests of the position list. They cover its favourites, wished, not seen and tried modes (from
 * Home and My Bed), a category sorted by sortPref, and launches that must finish at once. ids()
 * waits until rows or the empty view appear, then joins the row ids. tap() clicks a view and
 * follows into the started activity. userData() writes a USERDATA row. The first test also checks
 * that the tried list reloads after DetailsPositionActivity changes a row's USER_POP and a result
 * is handed back.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionListActivityTest {

	@Before
	public void setUp() {
		BackendServer.start().reset();
	}

	/** The POSIDs the list shows, in order, once it has loaded. */
	private static String ids(Activity list) {
		final ListView rows = (ListView) list.findViewById(R.id.mylist);
		final View empty = list.findViewById(android.R.id.empty);
		// Waiting for either condition lets an empty list return "" instead of running into the
		// limit.
		Host.runUntil(() -> rows.getAdapter().getCount() > 0 || empty.getVisibility() == View.VISIBLE, 10000);
		String ids = "";
		for (int i = 0; i < rows.getCount(); i++) {
			// Row ids are position ids, joined by spaces and trimmed, e.g. "4 8".
			ids += rows.getItemIdAtPosition(i) + " ";
		}
		return ids.trim();
	}

	private static Activity tap(Activity from, int id) {
		from.findViewById(id).performClick();
		return Host.follow(from);
	}

	private static String title(Activity list) {
		return ((TextView) list.findViewById(R.id.txtTitle)).getText().toString();
	}

	private static void userData(Context ctx, int posId, int pop, int fav) {
		ContentValues values = new ContentValues();
		values.put("POSITION_ID", posId);
		values.put("USER_VOTE", 0);
		values.put("USER_POP", pop);
		values.put("USER_FAV", fav);
		ctx.getContentResolver().insert(DalririoContract.TBLUserData.CONTENT_URI, values);
	}

	@Test
	public void listsShowEachModeAndReloadAfterDetails() {
		HomeActivity home = Host.start(null);
		Activity favourites = tap(home, R.id.btnFavo);
		assertEquals("", ids(favourites));
		// With no favourites the list itself is GONE.
		assertEquals(View.GONE, favourites.findViewById(R.id.mylist).getVisibility());
		assertEquals("Favorites", title(favourites));

		// Position 2 is wished (pop 2), 4 is tried and a favourite, 8 is tried, so the favourites
		// list shows only 4.
		userData(home, 2, 2, 0);
		userData(home, 4, 1, 1);
		userData(home, 8, 1, 0);
		assertEquals("4", ids(tap(home, R.id.btnFavo)));
		Activity myBed = tap(home, R.id.btnMyBed);
		Activity wished = tap(myBed, R.id.btn_wished);
		assertEquals("Wished positions", title(wished));
		assertEquals("2", ids(wished));
		Activity notSeen = tap(myBed, R.id.btn_not_seen);
		assertEquals("Positions not seen yet", title(notSeen));
		// The seven positions without a row, ordered by name as text, so 10 falls between 1 and 3.
		assertEquals("1 10 3 5 6 7 9", ids(notSeen));
		Activity tried = tap(myBed, R.id.btn_tried);
		assertEquals("Tried positions", title(tried));
		assertEquals("4 8", ids(tried));

		// A tap opens the details; the user changes their mind there, and the list reloads on return
		final ListView rows = (ListView) tried.findViewById(R.id.mylist);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		Intent request = shadowOf(tried).getNextStartedActivity();
		assertEquals(4, request.getIntExtra("extra_idpos", -1));
		// Opens the request the tap produced, the details of position 4.
		final Activity details = Host.open(request);
		// A filled name label shows that the details have loaded before the button is pressed.
		Host.runUntil(() -> ((TextView) details.findViewById(R.id.lblPos)).getText().length() > 0, 10000);
		details.findViewById(R.id.btnChangeMind).performClick();
		// Polls USERDATA until position 4's USER_POP reads 0.
		Host.runUntil(() -> pop(details, 4) == 0, 10000);
		details.finish();
		// The result is handed back by hand. The list reloads even on RESULT_CANCELED, leaving
		// only position 8 as tried.
		shadowOf(tried).receiveResult(request, Activity.RESULT_CANCELED, null);
		Host.runUntil(() -> rows.getCount() == 1, 10000);
		assertEquals(8, rows.getItemIdAtPosition(0));
	}

	private static int pop(Context ctx, int posId) {
		// Reads the user's row for one position; the row must exist, as moveToFirst is not
		// checked.
		Cursor c = ctx.getContentResolver().query(DalririoContract.TBLUserData.buildUri("" + posId), null, null, null, null);
		c.moveToFirst();
		int pop = c.getInt(c.getColumnIndex("USER_POP"));
		c.close();
		return pop;
	}

	@Test
	public void sortPreferenceOrdersTheList() {
		Context ctx = Host.start(null);
		// Category 3 holds 7 (0 votes, 12 views), 8 (3.75, 210), 9 (4.0, 0) and 10 (2.0, 5)
		String[][] orders = { { "NotASC", "7 10 8 9" }, { "NotDESC", "9 8 10 7" }, { "PopASC", "9 10 7 8" },
				{ "PopDESC", "8 7 10 9" }, { "AlphaASC", "10 7 8 9" }, { "AlphaDESC", "9 8 7 10" } };
		// For each sort value: commit it, open a fresh mode 1 list of category 3, and compare. The
		// sort key is the assertion message, so a failure names it.
		for (String[] order : orders) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sortPref", order[0]).commit();
			Intent intent = new Intent(ctx, PositionListActivity.class).putExtra("extra_mode", 1).putExtra("extra_catid", 3);
			assertEquals(order[0], order[1], ids(Host.open(intent)));
		}
	}

	/** Android resumes no activity that finished in onStart, so these stop there. */
	private static boolean finishes(Intent intent) {
		// create().start() stops before resume, and isFinishing reports whether finish() was
		// called so far.
		return Robolectric.buildActivity(PositionListActivity.class, intent).create().start().get().isFinishing();
	}

	@Test
	public void launchWithoutModeCategoryOrSearchFinishes() {
		// Without a mode the list finishes; mode 1 needs extra_catid, mode 6 alone finishes too,
		// and mode 1 with category 3 stays open.
		Intent noMode = new Intent(Host.start(null), PositionListActivity.class);
		assertTrue(finishes(noMode));
		assertTrue(finishes(new Intent(noMode).putExtra("extra_mode", 1)));
		assertTrue(finishes(new Intent(noMode).putExtra("extra_mode", 6)));
		assertFalse(finishes(new Intent(noMode).putExtra("extra_mode", 1).putExtra("extra_catid", 3)));
	}
}
