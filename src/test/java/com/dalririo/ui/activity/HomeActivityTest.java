/*
 * Robolectric tests of the home screen against the stub backend, each starting HomeActivity
 * through Host and checking what it shows or which intent a tap starts. The first test finds
 * today's featured position from the UTC epoch day modulo 10 and compares its labels with the
 * VOTES and AVG tables. It then writes USERDATA rows through the content provider and cycles
 * onPause/onResume so the user's stats reload. The second drives the accelerometer listener
 * through the shadow SensorManager and the sensorState preference. The third builds a second
 * HomeActivity with title and message extras to check the dialog it shows.
 */
package com.dalririo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalririo.Host;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.stub.BackendServer;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/** Starting NBVOTES and AVGVOTE of positions 1..10. */
	private static final int[] VOTES = { 12, 5, 0, 8, 3, 4, 0, 16, 2, 1 };
	/**
	 * Index n-1 holds position n. The two zero averages are positions 3 and 7, which the community
	 * stats skip; 5.0 (position 5) is the highest and 1.5 (position 6) the lowest above zero.
	 */
	private static final float[] AVG = { 4.5f, 3.0f, 0, 2.5f, 5.0f, 1.5f, 0, 3.75f, 4.0f, 2.0f };

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the stub server's reset state rather
		// than what an earlier test left behind.
		BackendServer.start().reset();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and returns the intent it started. */
	private static Intent click(Activity a, int id) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each call returns
		// the next one not yet read, or null when none was started.
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The -1 defaults make an absent extra read as -1, so passing posId -1 asserts that no
	 * position id was sent.
	 */
	private static void assertOpens(Intent intent, Class<?> type, int mode, int posId) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(mode, intent.getIntExtra("extra_mode", -1));
		assertEquals(posId, intent.getIntExtra("extra_idpos", -1));
	}

	@Test
	public void homeShowsPositionOfDayStatsAndOpensScreens() {
		final HomeActivity home = Host.start(null);
		// Epoch day 12345 gives index 5: "Sample position 6", "4 Vote(s)" and AVG 1.5.
		int day = (int) (LocalDate.now(ZoneOffset.UTC).toEpochDay() % 10);
		assertEquals("Sample position " + (day + 1), text(home, R.id.lblPos1));
		assertEquals(VOTES[day] + " Vote(s)", text(home, R.id.lblVote));
		// The rating bar is compared with the average cast to int, so 1.5 must show as 1 and 3.75
		// as 3.
		assertEquals((int) AVG[day], ((RatingBar) home.findViewById(R.id.rtOverAllVote)).getRating(), 0);
		final ImageView image = (ImageView) home.findViewById(R.id.imgPos1);
		// The tag carries the image address. The wait that follows polls until the fetched bitmap,
		// 64 pixels wide, has replaced the placeholder.
		assertTrue(((String) image.getTag()).endsWith("/imgpos_" + (day + 1) + ".png"));
		Host.runUntil(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, 10000);

		// No vote of the user yet; the community's best and worst rated (above 0)
		assertEquals("No vote yet", text(home, R.id.txtUsrStat1));
		assertEquals("", text(home, R.id.txtUsrStat2));
		// Matches the AVG table: the highest average and the lowest one above zero.
		assertEquals("Sample position 5", text(home, R.id.txtComStat1));
		assertEquals("Sample position 6", text(home, R.id.txtComStat2));

		assertOpens(click(home, R.id.PosContainer), DetailsPositionActivity.class, 0, day + 1);
		assertOpens(click(home, R.id.txtComStat1), DetailsPositionActivity.class, 0, 5);
		assertOpens(click(home, R.id.txtComStat2), DetailsPositionActivity.class, 0, 6);
		// Mode 1 with no position id, the same request that the shake and the category menu's
		// random item send.
		assertOpens(click(home, R.id.btnDice), DetailsPositionActivity.class, 1, -1);
		assertOpens(click(home, R.id.btnFavo), PositionListActivity.class, 5, -1);
		assertEquals(CategoryActivity.class.getName(), click(home, R.id.btnAllPos).getComponent().getClassName());
		assertEquals(MyBedActivity.class.getName(), click(home, R.id.btnMyBed).getComponent().getClassName());
		assertEquals(StatsActivity.class.getName(), click(home, R.id.btnStatComm).getComponent().getClassName());

		// Coming back after the user rated positions: the user's best and worst follow
		vote(home, 2, 4);
		// USER_POP 1 puts both rows among the tried positions, and their votes set the user's best
		// (4) and worst (1).
		vote(home, 4, 1);
		// The lifecycle callbacks are called directly. The reload on resume is asynchronous, so
		// the next line waits for the second label to fill before it is read.
		home.onPause();
		home.onResume();
		Host.runUntil(() -> text(home, R.id.txtUsrStat2).length() > 0, 10000);
		assertEquals("Sample position 2", text(home, R.id.txtUsrStat1));
		assertEquals("Sample position 4", text(home, R.id.txtUsrStat2));
		assertOpens(click(home, R.id.txtUsrStat1), DetailsPositionActivity.class, 0, 2);
		assertOpens(click(home, R.id.txtUsrStat2), DetailsPositionActivity.class, 0, 4);
	}

	/**
	 * Writes a tried row (USER_POP 1) with the given vote for one position, through the activity's
	 * resolver.
	 */
	private static void vote(Context ctx, int posId, int vote) {
		ContentValues values = new ContentValues();
		values.put("POSITION_ID", posId);
		values.put("USER_VOTE", vote);
		values.put("USER_POP", 1);
		ctx.getContentResolver().insert(DalririoContract.TBLUserData.CONTENT_URI, values);
	}

	@Test
	public void shakeOpensRandomPositionOnlyPastThresholdAndWithSensorOn() {
		HomeActivity home = Host.start(null);
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(home));
		shadowOf(sensors).sendSensorEventToListeners(shake(9.8f));
		assertNull(shadowOf(home).getNextStartedActivity());
		// One shake, two events past the threshold: one position, and listening again on resume
		shadowOf(sensors).sendSensorEventToListeners(shake(14f));
		shadowOf(sensors).sendSensorEventToListeners(shake(14f));
		assertOpens(shadowOf(home).getNextStartedActivity(), DetailsPositionActivity.class, 1, -1);
		// Null here shows that the second event past the threshold did not start another activity.
		assertNull(shadowOf(home).getNextStartedActivity());
		home.onPause();
		home.onResume();
		assertTrue(shadowOf(sensors).hasListener(home));

		// commit writes synchronously, so the value is already stored when onResume reads it.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("sensorState", false).commit();
		home.onPause();
		home.onResume();
		assertFalse(shadowOf(sensors).hasListener(home));
		shadowOf(sensors).sendSensorEventToListeners(shake(20f));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Builds an accelerometer event whose only non-zero axis is z, with the given value.
	 */
	private static android.hardware.SensorEvent shake(float z) {
		return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0, 0, z }).build();
	}

	@Test
	public void notificationExtrasShowTheMessageInADialog() {
		// Started with no extras, so no dialog may be showing before the second activity is built.
		HomeActivity home = Host.start(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent intent = new Intent(home, HomeActivity.class).putExtra("title", "Hello").putExtra("message", "New positions!");
		// setup() runs create through resume with the title and message extras in the intent.
		ActivityController<HomeActivity> opened = Robolectric.buildActivity(HomeActivity.class, intent).setup();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("New positions!", shadowOf(dialog).getMessage().toString());
		// The positive button must close the dialog. The wait allows for dismissal finishing after
		// the click.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.runUntil(() -> !dialog.isShowing(), 5000);
		// Shown once: leaving and coming back shows nothing
		opened.pause().stop().restart().start().resume();
		assertFalse(dialog.isShowing());
	}
}
