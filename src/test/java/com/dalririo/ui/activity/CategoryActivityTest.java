/*
 * Opens the categories screen from Home and checks each grid cell's name, position count and
 * image, then follows a category to its position list. A second test opens the screen under French
 * and German default locales. Names and counts appear after the screen is shown, so the test waits
 * on the views rather than on the activity's start. The stub server is reset first, so each test
 * starts from the same server state.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	@Before
	public void setUp() {
		BackendServer.start().reset();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void categoriesShowCountsAndImagesAndListTheirPositions() {
		HomeActivity home = Host.start(null);
		home.findViewById(R.id.btnAllPos).performClick();
		CategoryActivity categories = (CategoryActivity) Host.follow(home);
		final GridView grid = (GridView) categories.findViewById(android.R.id.list);
		// Four children are not enough on their own; the wait also needs the last cell's count
		// text, which may be set later.
		Host.runUntil(() -> grid.getChildCount() == 4 && text(grid.getChildAt(3), R.id.txtPosNumber1).length() > 0, 10000);
		int[] counts = { 4, 4, 4, 3 };
		for (int i = 0; i < 4; i++) {
			View row = grid.getChildAt(i);
			assertEquals("Sample category " + (i + 1), text(row, R.id.lblCat1));
			assertEquals("" + counts[i], text(row, R.id.txtPosNumber1));
			// The image tag holds the file the cell loads; for example, the second cell's tag ends
			// in /imgcat_2.png.
			assertTrue(((String) row.findViewById(R.id.imgCat1).getTag()).endsWith("/imgcat_" + (i + 1) + ".png"));
		}
		// A row bound again for a category that no count row names shows no count
		MatrixCursor empty = new MatrixCursor(new String[] { "_id", "NAME", "DEFNAME" });
		empty.addRow(new Object[] { 5, "Sample category 5", "cat_5" });
		empty.moveToFirst();
		((CursorAdapter) grid.getAdapter()).bindView(grid.getChildAt(0), categories, empty);
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.txtPosNumber1).getVisibility());

		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		Intent intent = shadowOf(categories).peekNextStartedActivity();
		// Mode 1 with catid 2: the second cell is category 2, whose positions the list shows.
		assertEquals(1, intent.getIntExtra("extra_mode", -1));
		assertEquals(2, intent.getIntExtra("extra_catid", -1));
		PositionListActivity list = (PositionListActivity) Host.follow(categories);
		final ListView rows = (ListView) list.findViewById(R.id.mylist);
		Host.runUntil(() -> rows.getCount() == 4, 10000);
		assertEquals("Positions", ((TextView) list.findViewById(R.id.txtTitle)).getText().toString());
		String names = "";
		for (int i = 0; i < 4; i++) {
			names += rows.getItemIdAtPosition(i) + " ";
		}
		// Item ids are the positions' ids: category 2 holds 3, 5, 6 and 7, the four counted above.
		assertEquals("3 5 6 7 ", names);
	}

	@Test
	public void categoriesAreNamedInTheAppsLocale() {
		HomeActivity home = Host.start(null);
		Locale device = Locale.getDefault();
		// French names exist; German ones don't, so English is used as on every other screen
		String[][] cases = { { "fr", "Catégorie exemple 1" }, { "de", "Sample category 1" } };
		try {
			for (String[] c : cases) {
				// Each case sets the default locale before the screen opens, then expects four
				// categories and the given first name.
				Locale.setDefault(new Locale(c[0]));
				Activity categories = Host.open(new Intent(home, CategoryActivity.class));
				final GridView grid = (GridView) categories.findViewById(android.R.id.list);
				// Waits for the progress bar to go, which marks the load as finished, before
				// counting.
				Host.runUntil(() -> categories.findViewById(R.id.pbCat).getVisibility() == View.GONE, 10000);
				assertEquals(c[0], 4, grid.getCount());
				Host.runUntil(() -> grid.getChildCount() == 4, 10000);
				assertEquals(c[1], text(grid.getChildAt(0), R.id.lblCat1));
			}
		} finally {
			// Restores the device locale even when an assertion fails, so later tests keep English
			// names.
			Locale.setDefault(device);
		}
	}
}
