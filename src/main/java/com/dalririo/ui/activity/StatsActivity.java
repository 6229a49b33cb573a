/*
 * Hosts two tabs, each filled by its own activity launched through an intent, then recolours the
 * tab titles and sizes an ad banner to the screen width. The ad layout follows this activity's
 * resume and pause, and start and stop register and unregister the screen with the application's
 * tracker. On stop, user position data is also synchronised. The options menu is rebuilt each time
 * it is shown; its items open settings, share a market link, open the about screen, or queue a
 * refresh operation on the application-wide queue fetched in onCreate.
 */
package com.dalririo.ui.activity;

import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.utils.UserPositionData;
import com.cyvivik.about.about;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

public class StatsActivity extends TabActivity {

	private KTAdsLayout mAdsLayout;
	private KTOperationQueue mQueue;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched once here and used only by the refresh menu item, so it must be set before any
		// menu selection.
		mQueue = DalririoApplication.getOperationQueue();

		setContentView(R.layout.main);

		final TabHost tabHost = getTabHost();
		// Reference the TabWidget
		final TabWidget tabWidget = tabHost.getTabWidget();

		// Tabs are indexed in the order they are added, so this first tab is index 0, the one
		// selected below.
		Intent intent = new Intent().setClass(this, StatsNoteActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec(getString(R.string.note))
				.setIndicator(getString(R.string.note),
						getResources().getDrawable(R.drawable.ic_tab_note))
				.setContent(intent));

		intent = new Intent().setClass(this, StatsViewActivity.class);
		tabHost.addTab(tabHost
				.newTabSpec(getString(R.string.view))
				.setIndicator(getString(R.string.view),
						getResources().getDrawable(R.drawable.ic_tab_view))
				.setContent(intent));

		tabHost.setCurrentTab(0);

		// Runs after both tabs are added so every indicator view exists; the cast assumes each
		// indicator's title view is a TextView.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			final TextView tv = (TextView) tabWidget.getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextColor(this.getResources().getColorStateList(
					R.color.text_tab_indicator));
		}

		mAdsLayout = ((KTAdsLayout) findViewById(R.id.ad));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;

		// Keeps a 320 by 50 aspect ratio, computed in float and then truncated: a 480 pixel wide
		// screen gives 480 * 50 / 320 = 75, and 500 gives 78.125, stored as 78.
		int height = (int) (width * 50f / 320f);
		mAdsLayout.setMaxHeight(height);
		mAdsLayout.setMaxWidth(width);
		mAdsLayout.setSection(6);
		mAdsLayout.setSubSection(0);
	}

	/**
	 * Force ads to show on activity resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		mAdsLayout.onResume();
	}

	/**
	 * Force ads to pause on activity pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mAdsLayout.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called each time the menu is about to show, so clearing first stops the inflated items
		// from piling up on every opening.
		menu.clear();
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_without_rnd, menu);

		// Returning true lets the menu be displayed.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.addActivityTrack();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Runs on every stop, so leaving this screen or switching away from it triggers a
		// synchronise.
		UserPositionData.synchronize(getApplicationContext());

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.deleteActivityTrack();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Item ids not listed fall through, and the method still returns true, marking every
		// selection as handled.
		switch (item.getItemId()) {
		case R.id.parameters:
			final Intent settingsActivity = new Intent(getApplicationContext(),
					ParameterActivity.class);
			startActivity(settingsActivity);
			break;

		case R.id.share:
			onSend();
			break;

		case R.id.about:
			final Intent i = new Intent(getApplicationContext(), about.class);
			startActivity(i);
			break;

		case R.id.refresh:
			final RefreshDataOperation ope = new RefreshDataOperation(this,
					true);
			mQueue.addToQueue(ope);
			break;

		}

		return true;
	}

	private void onSend() {
		Intent intent;

		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		final Intent originalIntent = getIntent();
		// Extras are copied only when this activity was itself started by a send intent; a normal
		// launch forwards only the text and subject set below.
		if (android.content.Intent.ACTION_SEND.equals(originalIntent.getAction())) {
			intent.putExtras(originalIntent.getExtras());
		}

		// The shared text is the localised message, a space, then a market search URI built from
		// this app's package name.
		final String to_send = getString(R.string.shareMainText)
				+ " "
				+ "market://search?q=pname:"
				+ getPackageName();
		intent.putExtra(android.content.Intent.EXTRA_TEXT, to_send);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.share_app));
		try {
			final String title = getString(R.string.share);
			// The chooser lets the user pick a target app; if no activity can take it, the
			// exception message is shown as a long toast rather than crashing.
			intent = Intent.createChooser(intent, title + " via :");
			startActivity(intent);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

}
