/*
 * Tests of the options menus: Home's items, including the refresh that brings counts back from the
 * stub backend, and the category screen, whose menu adds a random position item. select() calls
 * onOptionsItemSelected with a RoboMenuItem that carries only the id. It asserts the item was
 * handled and returns the next started intent. views() reads a position's NBVIEWS through the
 * English locale URI of the position table.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.cyvivik.about.about;
import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Before
	public void setUp() {
		BackendServer.start().reset();
	}

	private static Intent select(Activity a, int id) {
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(id)));
		return shadowOf(a).getNextStartedActivity();
	}

	private static int views(Activity a, int posId) {
		Cursor c = a.getContentResolver().query(DalririoContract.TBLPositionWithLocale.buildUri("en", "" + posId), null, null, null, null);
		// Reads the first row without checking moveToFirst, so the position must exist.
		c.moveToFirst();
		int views = c.getInt(c.getColumnIndex("NBVIEWS"));
		c.close();
		return views;
	}

	@Test
	public void homeMenuOpensParametersShareAboutAndRefreshes() {
		final HomeActivity home = Host.start(null);
		RoboMenu menu = new RoboMenu(home);
		home.onPrepareOptionsMenu(menu);
		assertEquals(4, menu.size());
		assertNull(menu.findItem(R.id.random));

		assertEquals(ParameterActivity.class.getName(), select(home, R.id.parameters).getComponent().getClassName());
		assertEquals(about.class.getName(), select(home, R.id.about).getComponent().getClassName());
		Intent chooser = select(home, R.id.share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via :", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Have a look at this app: market://search?q=pname:com.dalririo", share.getStringExtra(Intent.EXTRA_TEXT));

		// Refresh: the web service's counts come back into the database behind a progress dialog
		ContentValues values = new ContentValues();
		// Zeroing position 1's views first means a later reading of 150 can only come from the
		// refresh.
		values.put("NBVIEWS", 0);
		home.getContentResolver().update(DalririoContract.TBLPosition.buildUri("1"), values, null, null);
		// Refresh starts no activity, so select() returns null.
		assertNull(select(home, R.id.refresh));
		Host.runUntil(() -> views(home, 1) == 150, 10000);
		// The dialog shown during the refresh must be a ProgressDialog, and it must close once the
		// work ends.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		Host.runUntil(() -> !dialog.isShowing(), 10000);
		// The stub server records request paths, so the refresh must have called the all-positions
		// info script.
		assertTrue(BackendServer.start().getRequests().contains("api.positions.example/dalririo/getAllPositionInfo.php"));
	}

	@Test
	public void categoryMenuHasRandomPosition() {
		HomeActivity home = Host.start(null);
		home.findViewById(R.id.btnAllPos).performClick();
		Activity categories = Host.follow(home);
		RoboMenu menu = new RoboMenu(categories);
		categories.onPrepareOptionsMenu(menu);
		assertEquals(5, menu.size());
		Intent random = select(categories, R.id.random);
		assertEquals(DetailsPositionActivity.class.getName(), random.getComponent().getClassName());
		assertEquals(1, random.getIntExtra("extra_mode", -1));
	}
}
