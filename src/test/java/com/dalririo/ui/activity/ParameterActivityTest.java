/*
 * Test of the preference screen, reached through Home's options menu. click() finds a preference's
 * row in the screen's ListView by key, taps it and idles the main looper. List choices are then
 * made on the AlertDialog the tap opens. Each change is checked in the default SharedPreferences
 * and by the running toast count. Finally, My Bed is opened to check the background of the Blue
 * look.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences, opened from Home's menu; each change is confirmed by a toast. */
@RunWith(RobolectricTestRunner.class)
public class ParameterActivityTest {

	@Test
	public void changesAreSavedConfirmedAndTheBlueLookIsApplied() {
		BackendServer.start().reset();
		HomeActivity home = Host.start(null);
		shadowOf(home).clickMenuItem(R.id.parameters);
		ParameterActivity settings = (ParameterActivity) Host.follow(home);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

		click(settings, "sortPref");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Rating, highest first
		// Item 1 is stored as "NotDESC", not as its label. The wait covers the write landing after
		// the looper turn.
		Host.runUntil(() -> "NotDESC".equals(prefs.getString("sortPref", null)), 5000);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Change saved", ShadowToast.getTextOfLatestToast());

		click(settings, "lookPref");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Blue
		Host.runUntil(() -> "Blue".equals(prefs.getString("lookPref", null)), 5000);
		// ShadowToast counts every toast shown during the test, so each change raises the total by
		// one.
		assertEquals(2, ShadowToast.shownToastCount());

		click(settings, "sensorState");
		// Read at once with a default of true: click() already idled the looper, so the toggle has
		// been saved as false.
		assertFalse(prefs.getBoolean("sensorState", true));
		assertEquals(3, ShadowToast.shownToastCount());

		home.findViewById(R.id.btnMyBed).performClick();
		MyBedActivity bed = (MyBedActivity) Host.follow(home);
		// scrollParent's background must come from the background2 resource.
		assertEquals(R.drawable.background2, shadowOf(bed.findViewById(R.id.scrollParent).getBackground()).getCreatedFromResId());
	}

	/** Taps the preference's row in the screen's list. */
	public static void click(ParameterActivity settings, String key) {
		ListView list = settings.getListView();
		// Waits for the adapter and its four preference rows; before then the loop would find no
		// row and tap nothing.
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000);
		// A key that matches no row taps nothing and raises no failure.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
