/*
 * Test of the community stats screen reached from Home. For each of its two tabs, openTab()
 * selects the tab and builds the tab's activity from the intent in its spec, with the stats screen
 * as parent. The test then checks the tab label, the order of the ten rows, the first row's view
 * and the details intent a tap sends. tabSpec() reads the current tab spec through the TabHost's
 * shadow and the spec's own shadow.
 */
package com.dalririo.ui.activity;

import static com.dalririo.ui.activity.DetailsPositionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

/** Community stats, opened from Home's button: two tabs ranking the positions by average vote. */
@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

	@Test
	public void tabsRankThePositionsByAverageVoteAndATapOpensDetails() {
		BackendServer.start().reset();
		HomeActivity home = Host.start(null);
		home.findViewById(R.id.btnStatComm).performClick();
		StatsActivity stats = (StatsActivity) Host.follow(home);
		String[] labels = { "Ratings", "Views" };
		Class<?>[] tabActivities = { StatsNoteActivity.class, StatsViewActivity.class };
		for (int tab = 0; tab < 2; tab++) {
			Activity content = openTab(stats, tab, tabActivities[tab].asSubclass(Activity.class));
			assertEquals(labels[tab], tabSpec(stats).getIndicatorLabel());
			ListView list = (ListView) content.findViewById(android.R.id.list);
			// Both tabs load the same ten positions and are waited on until all ten rows are
			// there.
			Host.runUntil(() -> list.getAdapter().getCount() == 10, 20000);
			// 5.0, 4.5, 4.0, 3.75, 3.0, 2.5, 2.0, 1.5, then the two unrated ones.
			int[] ranked = { 5, 1, 9, 8, 2, 4, 10, 6 };
			for (int i = 0; i < ranked.length; i++) {
				assertEquals(ranked[i], list.getAdapter().getItemId(i));
			}
			// A fresh row view for the first entry: its rank is shown from 1, next to the
			// position's name.
			View row = list.getAdapter().getView(0, null, list);
			assertEquals("1", ((TextView) row.findViewById(R.id.txtPosition)).getText().toString());
			assertEquals("Sample position 5", ((TextView) row.findViewById(R.id.lblPos1)).getText().toString());

			// Row 1 is position 1. The tab's activity has the stats screen as its parent, so the
			// details intent is read from the stats screen, with mode 0.
			shadowOf(list).performItemClick(1);
			Intent details = shadowOf(stats).getNextStartedActivity();
			assertEquals(DetailsPositionActivity.class.getName(), details.getComponent().getClassName());
			assertEquals(1, details.getIntExtra("extra_idpos", 0));
			assertEquals(0, details.getIntExtra("extra_mode", -1));
		}
	}

	/**
	 * Robolectric's TabHost keeps the tab specs without starting their activities: the tab's
	 * activity is opened from the intent the app gave the tab, inside its screen.
	 */
	public static Activity openTab(TabActivity screen, int index, Class<? extends Activity> type) {
		screen.getTabHost().setCurrentTab(index);
		Intent intent = tabSpec(screen).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// The parent is set before setup() so the tab's activity has it from onCreate on.
		shadowOf(controller.get()).setParent(screen);
		return controller.setup().get();
	}

	public static ShadowTabHost.ShadowTabSpec tabSpec(TabActivity screen) {
		// getCurrentTabSpec returns the TabSpec itself; its shadow gives the indicator label and
		// the content intent.
		return shadowOf(shadowOf(screen.getTabHost()).getCurrentTabSpec());
	}
}
