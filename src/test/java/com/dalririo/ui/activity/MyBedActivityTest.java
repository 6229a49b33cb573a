/*
 * Tests of the My Bed screen over rows written straight into USERDATA through the content
 * provider. Before each test the stub backend is reset and Home is started. The first test enters
 * through Home's button and checks the user's and the community's figures and the intents of the
 * list buttons. The second builds MyBedActivity directly and adds tried rows in steps, pausing and
 * resuming after each step, to check every experience level's label and image. loaded() waits for
 * the loaders after each start or resume before anything is read.
 */
package com.dalririo.ui.activity;

import static com.dalririo.ui.activity.DetailsPositionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My Bed, opened from Home's button, over the user's rows in USERDATA. */
@RunWith(RobolectricTestRunner.class)
public class MyBedActivityTest {

	private HomeActivity home;

	@Before
	public void setUp() {
		BackendServer.start().reset();
		home = Host.start(null);
	}

	@Test
	public void showsTheUsersAndTheCommunitysRecordAndOpensTheLists() {
		// Two tried rows (positions 1 and 2, votes 5 and 2), one wished (4) and one with USER_POP
		// 3 (6); the user's average is (5+2)/2 = 3.5.
		addUserData(1, 1, 5);
		addUserData(2, 1, 2);
		addUserData(4, 2, 0);
		addUserData(6, 3, 0);
		home.findViewById(R.id.btnMyBed).performClick();
		MyBedActivity bed = (MyBedActivity) Host.follow(home);
		loaded(bed);

		assertEquals(3.5f, rating(bed, R.id.ratNoteAvg), 0);
		assertEquals("Sample position 1", text(bed, R.id.posBestNote));
		assertEquals(5f, rating(bed, R.id.ratBestNote), 0);
		assertEquals("Sample position 2", text(bed, R.id.posWrstNote));
		assertEquals(2f, rating(bed, R.id.ratWrstNote), 0);
		// Only USER_POP 1 counts as tried and 2 as wished. Six unknown is the ten positions less
		// the four with a row, position 6 included.
		assertEquals("2", text(bed, R.id.nbPosTried));
		assertEquals("1", text(bed, R.id.nbPosWished));
		assertEquals("6", text(bed, R.id.nbPosUnknown));
		assertEquals("In training", text(bed, R.id.txtUser));

		// Community: AVG(AVGVOTE) of the ten positions is 2.625, shown in half stars.
		assertEquals(2.5f, rating(bed, R.id.ratGlobAvg), 0);
		assertEquals("Sample position 5", text(bed, R.id.posGlobBest));
		// The worst rated one: positions nobody rated have no average to be the worst.
		assertEquals("Sample position 6", text(bed, R.id.posGlobWrst));
		assertEquals(1.5f, rating(bed, R.id.ratGlobWrst), 0);
		// The most seen position, with its view count in parentheses.
		assertEquals("Sample position 8 (210)", text(bed, R.id.posSeenMost));

		// Pairs of button id and the extra_mode the list must receive: tried 3, wished 2, not seen
		// 4.
		int[][] buttons = { { R.id.btn_tried, 3 }, { R.id.btn_wished, 2 }, { R.id.btn_not_seen, 4 } };
		for (int[] button : buttons) {
			bed.findViewById(button[0]).performClick();
			Intent list = shadowOf(bed).getNextStartedActivity();
			assertEquals(PositionListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(button[1], list.getIntExtra("extra_mode", 0));
		}
		bed.findViewById(R.id.posGlobWrst).performClick();
		Intent details = shadowOf(bed).getNextStartedActivity();
		assertEquals(DetailsPositionActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(6, details.getIntExtra("extra_idpos", 0));
	}

	@Test
	public void experienceLevelFollowsTheCountOfTriedPositions() {
		// Built without Home; setup() runs the activity through resume on an empty USERDATA.
		ActivityController<MyBedActivity> bed = Robolectric.buildActivity(MyBedActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyBedActivity.class)).setup();
		// Each row holds a tried count, the expected drawable and the expected label. The counts
		// sit on both edges of each band: 0, 1 to 5, 6 to 10, 11 to 20, and 21 and up.
		Object[][] levels = { { 0, R.drawable.montlit_1, "Newbie" }, { 1, R.drawable.montlit_2, "In training" },
				{ 5, R.drawable.montlit_2, "In training" }, { 6, R.drawable.montlit_3, "Experienced" },
				{ 10, R.drawable.montlit_3, "Experienced" }, { 11, R.drawable.montlit_4, "Expert" },
				{ 20, R.drawable.montlit_4, "Expert" }, { 21, R.drawable.montlit_5, "Master" } };
		loaded(bed.get());
		int tried = 0;
		for (Object[] level : levels) {
			// tried carries over between levels, so rows accumulate and only the missing ones are
			// added, each with vote 3. Ids pass ten because the level is counted from rows.
			while (tried < (Integer) level[0]) {
				addUserData(++tried, 1, 3);
			}
			// Pause and resume so the screen reloads with the new rows; loaded() then waits for
			// that load to end.
			bed.pause().resume();
			loaded(bed.get());
			assertEquals(level[2], text(bed.get(), R.id.txtUser));
			ImageView image = (ImageView) bed.get().findViewById(R.id.imgUsr);
			assertEquals("image for " + tried, level[1], shadowOf(image.getDrawable()).getCreatedFromResId());
			// The first level is checked on a new user's empty USERDATA; wished positions don't count.
			addUserData(100 + tried, 2, 0);
		}
	}

	/**
	 * Always writes USER_VIEW 1 and USER_FAV 0, through the application's resolver so no activity
	 * is needed.
	 */
	private static void addUserData(int posId, int pop, int vote) {
		ContentValues cv = new ContentValues();
		cv.put("POSITION_ID", posId);
		cv.put("USER_POP", pop);
		cv.put("USER_VOTE", vote);
		cv.put("USER_VIEW", 1);
		cv.put("USER_FAV", 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DalririoContract.TBLUserData.CONTENT_URI, cv);
	}

	private static void loaded(MyBedActivity bed) {
		// Polls until the support LoaderManager has no running loaders, with 20000 as the limit.
		Host.runUntil(() -> !bed.getSupportLoaderManager().hasRunningLoaders(), 20000);
	}

	private static float rating(MyBedActivity bed, int id) {
		return ((RatingBar) bed.findViewById(id)).getRating();
	}
}
