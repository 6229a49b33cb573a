/*
 * Opens the position details screen for one position at a time and drives it as a user would: the
 * tried, like and never choices, the rating bar, change of mind, the favourite and share menu
 * items, and the dice on Home. The writes and requests run on the app's operation queue, so after
 * each action the test waits for the provider's USERDATA and POSITION rows and the stub server's
 * request log to show the effect. The helpers open the screen with the intent the lists send, rate
 * through the bar's listener, drain the queue and read one row back as ContentValues.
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
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyvivik.feedget.operationqueue.KTOperation;
import com.dalririo.DalririoApplication;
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
import org.robolectric.fakes.RoboMenu;

/** The position details screen, opened with the intent the app's lists and Home send. */
@RunWith(RobolectricTestRunner.class)
public class DetailsPositionActivityTest {

	private BackendServer server;
	private HomeActivity home;
	/**
	 * Controller of the screen last opened by open, kept so that a test can pause and stop it.
	 */
	private ActivityController<DetailsPositionActivity> controller;

	@Before
	public void setUp() {
		server = BackendServer.start();
		server.reset();
		home = Host.start(null);
	}

	@Test
	public void firstViewShowsRatesAndChangesMind() {
		DetailsPositionActivity details = open(3);
		assertEquals("About sample position 3.", text(details, R.id.txtDescripPos));
		assertEquals("0 Vote(s)", text(details, R.id.txtNbVote));
		assertEquals(0, pop(3));
		// Opening the screen records a view and sends it to the server for this position.
		Host.runUntil(() -> server.getRequests().contains("api.positions.example/dalririo/setSeen.php?posId=3"), 20000);
		ImageView image = (ImageView) details.findViewById(R.id.imgPos);
		// The image counts as loaded once the drawable is a bitmap 64 pixels wide.
		Host.runUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64, 20000);
		image.performClick();
		Intent zoom = shadowOf(details).getNextStartedActivity();
		assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
		// The zoom screen gets the image name built from the position id.
		assertEquals("imgzoompos_3", zoom.getStringExtra(ZoomActivity.EXTRA_IMAGE_NAME));

		details.findViewById(R.id.cbTried).performClick();
		Host.runUntil(() -> pop(3) == 1, 10000);
		// A first vote on a position nobody rated yet: the average is that vote, over one vote.
		rate(details, 4);
		Host.runUntil(() -> "1 Vote(s)".equals(text(details, R.id.txtNbVote)), 10000);
		assertEquals(4, userData(3).getAsInteger("USER_VOTE").intValue());
		assertEquals(4f, position(3).getAsFloat("AVGVOTE"), 1e-4);
		assertEquals(1, position(3).getAsInteger("NBVOTES").intValue());
		assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingbar_Indicator)).getRating(), 0);
		// The vote also reaches the server as a vote.php request ending in the value.
		Host.runUntil(() -> voteSent(3, 4), 20000);

		details.findViewById(R.id.btnChangeMind).performClick();
		Host.runUntil(() -> "0 Vote(s)".equals(text(details, R.id.txtNbVote)), 10000);
		// The only vote withdrawn: no average is left.
		assertEquals(0f, position(3).getAsFloat("AVGVOTE"), 0);
		assertEquals(0, pop(3));
		assertEquals(0, userData(3).getAsInteger("USER_VOTE").intValue());
		assertEquals(View.VISIBLE, details.findViewById(R.id.rdGrp).getVisibility());
		// Changing mind sends a vote of 0 for the position.
		Host.runUntil(() -> voteSent(3, 0), 20000);
	}

	@Test
	public void choicesSetThePopAndChangeMindBeforeRatingShowsThemAgain() {
		DetailsPositionActivity details = open(2);
		// Each choice and the pop it stores: like 2, never 3, tried 1.
		int[][] choices = { { R.id.cbLike, 2 }, { R.id.cbNever, 3 }, { R.id.cbTried, 1 } };
		for (int[] choice : choices) {
			details.findViewById(choice[0]).performClick();
			Host.runUntil(() -> pop(2) == choice[1], 10000);
		}
		// Changing mind clears the pop and returns to the choices, hiding both the rating bar and
		// the button.
		details.findViewById(R.id.btnChangeMind).performClick();
		Host.runUntil(() -> pop(2) == 0, 10000);
		assertEquals(View.VISIBLE, details.findViewById(R.id.rdGrp).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.Vote).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.btnChangeMind).getVisibility());
	}

	@Test
	public void averageCountsAFirstVoteOnceAndReplacesARerating() {
		DetailsPositionActivity details = open(1);
		details.findViewById(R.id.cbTried).performClick();
		rate(details, 3);
		Host.runUntil(() -> "13 Vote(s)".equals(text(details, R.id.txtNbVote)), 10000);
		// Position 1 starts with 12 votes averaging 4.5, so adding a 3 gives (54 + 3) / 13, about
		// 4.385.
		assertEquals((4.5f * 12 + 3) / 13, position(1).getAsFloat("AVGVOTE"), 1e-4);

		// Rating again replaces the old vote instead of adding one: (54 + 5) / 13, about 4.538,
		// still over 13 votes.
		rate(details, 5);
		Host.runUntil(() -> Math.abs(position(1).getAsFloat("AVGVOTE") - (4.5f * 12 + 5) / 13) < 1e-4, 10000);
		assertEquals(13, position(1).getAsInteger("NBVOTES").intValue());
		assertEquals(5, userData(1).getAsInteger("USER_VOTE").intValue());

		// Changing mind once the screen shows the new vote takes that vote out of the average.
		Host.runUntil(() -> ((RatingBar) details.findViewById(R.id.Vote)).getRating() == 5, 10000);
		details.findViewById(R.id.btnChangeMind).performClick();
		Host.runUntil(() -> "12 Vote(s)".equals(text(details, R.id.txtNbVote)), 10000);
		// Removing the 5 gives (59 - 5) / 12 = 4.5, the starting average.
		assertEquals(4.5f, position(1).getAsFloat("AVGVOTE"), 1e-4);
	}

	@Test
	public void voteMadeOfflineIsKeptAndSentOnceOnline() {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		DetailsPositionActivity details = open(5);
		details.findViewById(R.id.cbTried).performClick();
		shadowOf(manager).setActiveNetworkInfo(null);
		// The connection is dropped after the choice but before rating, so only the vote is made
		// offline.
		rate(details, 2);
		Host.runUntil(() -> "4 Vote(s)".equals(text(details, R.id.txtNbVote)), 10000);
		// Once the queue has run, the vote's operation has had its chance to send, and nothing
		// reached the server.
		drainQueue();
		assertFalse(voteSent(5, 2));

		shadowOf(manager).setActiveNetworkInfo(online);
		controller.pause().stop();
		// Stopping the screen with the connection back is expected to send the kept vote.
		Host.runUntil(() -> voteSent(5, 2), 20000);
	}

	@Test
	public void menuTogglesTheFavouriteAndSharesThePosition() {
		DetailsPositionActivity details = open(4);
		shadowOf(details).clickMenuItem(R.id.Favorite);
		Host.runUntil(() -> userData(4).getAsInteger("USER_FAV") == 1, 10000);
		RoboMenu menu = new RoboMenu(details);
		// Rebuilds the menu until the stored favourite makes it offer delFavorite.
		Host.runUntil(() -> details.onPrepareOptionsMenu(menu) && menu.findItem(R.id.delFavorite) != null, 10000);
		shadowOf(details).clickMenuItem(R.id.delFavorite);
		Host.runUntil(() -> userData(4).getAsInteger("USER_FAV") == 0, 10000);

		shadowOf(details).clickMenuItem(R.id.SharePos);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is wrapped in the chooser as its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Position: Sample position 4", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Have a look at the position Sample position 4:"));
	}

	@Test
	public void diceOpensARandomPositionAndNoIdFinishes() {
		home.findViewById(R.id.btnDice).performClick();
		Activity random = Host.follow(home);
		Host.runUntil(() -> text(random, R.id.lblPos).startsWith("Sample position "), 20000);
		// The label is "Sample position " (16 characters) followed by the id, so "Sample position
		// 7" gives 7.
		int picked = Integer.parseInt(text(random, R.id.lblPos).substring(16));
		assertEquals(1, userData(picked).getAsInteger("USER_VIEW").intValue());
		// The view sent is the picked position's, and none is sent for id 0.
		Host.runUntil(() -> server.getRequests().contains("api.positions.example/dalririo/setSeen.php?posId=" + picked), 20000);
		drainQueue();
		assertFalse(server.getRequests().contains("api.positions.example/dalririo/setSeen.php?posId=0"));

		// As on a device, an activity that finishes in onStart is not resumed.
		Intent noId = new Intent(app(), DetailsPositionActivity.class).putExtra("extra_mode", 0);
		// Built with create and start only, because setup would go on to resume a finishing
		// activity.
		ActivityController<DetailsPositionActivity> finished = Robolectric.buildActivity(DetailsPositionActivity.class, noId).create().start();
		assertTrue(finished.get().isFinishing());
		finished.stop().destroy();
	}

	// ---------------------------------------------------------------------------------------

	private DetailsPositionActivity open(int id) {
		// Mode 0 with an id is the intent that the lists and Home send.
		Intent intent = new Intent(app(), DetailsPositionActivity.class).putExtra("extra_mode", 0).putExtra("extra_idpos", id);
		controller = Robolectric.buildActivity(DetailsPositionActivity.class, intent).setup();
		// The label is filled once the position has loaded, so waiting on it means the screen is
		// ready.
		Host.runUntil(() -> ("Sample position " + id).equals(text(controller.get(), R.id.lblPos)), 20000);
		return controller.get();
	}

	/** Rates as the user does: the bar's listener hears a change from the user. */
	private static void rate(DetailsPositionActivity details, int value) {
		RatingBar bar = (RatingBar) details.findViewById(R.id.Vote);
		// Passing true for fromUser makes the listener treat this as the user's change; a
		// setRating call would report false.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, value, true);
	}

	/** Waits until the app's queue has run what it holds: its one worker takes the lowest priority last. */
	private static void drainQueue() {
		boolean[] done = { false };
		DalririoApplication.getOperationQueue().addToQueue(new KTOperation(KTOperation.PRIORITY_VERY_LOW) {
			@Override
			protected Object doInBackground() {
				return done[0] = true;
			}
		});
		Host.runUntil(() -> done[0], 20000);
	}

	private boolean voteSent(int posId, int value) {
		// Matches posid followed by another parameter, and val as the last one, so position 5
		// doesn't match 50 and a vote of 2 doesn't match 12.
		return server.getRequests().stream().anyMatch(r -> r.contains("/vote.php?posid=" + posId + "&") && r.endsWith("&val=" + value));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int pop(int posId) {
		// Unboxing the Integer throws if USER_POP is null.
		return userData(posId).getAsInteger("USER_POP");
	}

	private static ContentValues userData(int posId) {
		return row(DalririoContract.TBLUserData.CONTENT_URI, "POSITION_ID=?", posId);
	}

	private static ContentValues position(int posId) {
		return row(DalririoContract.TBLPosition.CONTENT_URI, "POSID=?", posId);
	}

	private static ContentValues row(Uri uri, String selection, int posId) {
		ContentValues values = new ContentValues();
		// The cursor closes when the block ends, even when the assertion fails.
		try (Cursor c = app().getContentResolver().query(uri, null, selection, new String[] { "" + posId }, null)) {
			// Fails the test when the position has no row, instead of returning empty values.
			assertTrue(c.moveToFirst());
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
		return values;
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
