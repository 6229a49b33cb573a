/*
 * Tests of the search dialog, opened from the category screen's search icon. openSearch() keeps
 * the category activity and the request intent in fields, so each test can hand the search's
 * result back with receiveResult. The first test types into the AutoCompleteTextView, checks its
 * suggestions and follows OK to the result list. The second checks that OK on empty text keeps the
 * dialog open and that Cancel returns no intent and starts nothing.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;
import com.dalririo.ui.adapter.SearchAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	private Activity categories;
	private Intent request;

	@Before
	public void setUp() {
		BackendServer.start().reset();
	}

	@Test
	public void searchSuggestsNamesAndListsTheResults() {
		SearchActivity search = openSearch();

		final AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.txtSearch);
		// One letter filters nothing (the loader's 10 positions stay); "1" alone would match 1 and 10
		field.setText("1");
		Host.runUntil(() -> true, 0);
		// After one character the adapter still holds all ten positions.
		assertEquals(10, field.getAdapter().getCount());
		field.setText("n 1");
		// "n 1" matches "Sample position 1" and "Sample position 10", so two suggestions are
		// awaited.
		Host.runUntil(() -> field.getAdapter().getCount() == 2, 5000);
		// The adapter converts a suggestion's cursor row into the position's name.
		assertEquals("Sample position 1", ((SearchAdapter) field.getAdapter()).convertToString((Cursor) field.getAdapter().getItem(0)));

		search.findViewById(R.id.btnOk).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// The search's result intent is handed to the category screen, which must then start the
		// result list.
		shadowOf(categories).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		Activity results = Host.follow(categories);
		final ListView list = (ListView) results.findViewById(R.id.mylist);
		Host.runUntil(() -> list.getCount() == 2, 10000);
		// The title counts the results, and the rows are positions 1 and 10 in that order.
		assertEquals("2 results", ((TextView) results.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(1, list.getItemIdAtPosition(0));
		assertEquals(10, list.getItemIdAtPosition(1));
	}

	@Test
	public void okOnEmptyTextStaysAndCancelReturnsNothing() {
		SearchActivity search = openSearch();

		search.findViewById(R.id.btnOk).performClick();
		// OK with no text must not finish the dialog.
		assertFalse(search.isFinishing());
		search.findViewById(R.id.btnCancel).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
		assertNull(shadowOf(search).getResultIntent());
		shadowOf(categories).receiveResult(request, Activity.RESULT_CANCELED, null);
		// A cancelled search must start no activity.
		assertNull(shadowOf(categories).getNextStartedActivity());
	}

	/** Opens the search dialog from its icon on the category screen, reached from Home. */
	private SearchActivity openSearch() {
		HomeActivity home = Host.start(null);
		home.findViewById(R.id.btnAllPos).performClick();
		categories = Host.follow(home);
		categories.findViewById(R.id.imgSearch).performClick();
		request = shadowOf(categories).getNextStartedActivity();
		return (SearchActivity) Host.open(request);
	}
}
