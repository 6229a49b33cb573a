/*
 * Shows a list of positions read from the content provider. The launch intent's mode picks the
 * set: one category, the wished, tried, not-seen or favourite positions, or a name search.
 * onCreate maps the mode to one loader id and starts it. onCreateLoader turns that id, the user's
 * sort preference and the locale into a CursorLoader, and onLoadFinished swaps the cursor into the
 * adapter and toggles the list against the empty view. Tapping a row opens the details screen for
 * a result, and its return reruns the same loader through refresh.
 */
package com.dalririo.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.provider.DalririoContract;
import com.dalririo.ui.adapter.PositionAdapter;
import com.dalririo.utils.NetworkConnectivity;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.about.about;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.imageloader.KTImageLoader;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

public class PositionListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	private static final String TAG = PositionListActivity.class.getSimpleName();
	private static final boolean DEBUG_MODE = false;

	/**
	 * Intent extra keys read in onCreate: EXTRA_MODE takes one of the MODE_ values below,
	 * EXTRA_CATID is needed by MODE_CATEGORY and EXTRA_SEARCH by MODE_SEARCH.
	 */
	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_CATID = "extra_catid";
	public static final String EXTRA_SEARCH = "extra_search";
	public static final int MODE_UNDEF = 0;
	public static final int MODE_CATEGORY = 1;
	public static final int MODE_POSITION_LIKE = 2;
	public static final int MODE_POSITION_TRY = 3;
	public static final int MODE_POSITION_NOT_VIEW = 4;
	public static final int MODE_POSITION_FAV = 5;
	public static final int MODE_SEARCH = 6;

	private static final int REQUEST_POSITION_DETAIL = 5475;

	/**
	 * Each loader id stands for one list mode; onCreate, refresh and both loader callbacks switch
	 * on these values, so a new mode needs an id here and a case in each of them.
	 */
	private static final int LOADER_GET_POSITIONS_BY_CAT = 8874;
	private static final int LOADER_GET_POSITIONS_LIKED = 6847;
	private static final int LOADER_GET_POSITIONS_TRIED = 8752;
	private static final int LOADER_GET_POSITIONS_NOT_VIEW = 6573;
	private static final int LOADER_GET_POSITIONS_FAV = 6841;
	private static final int LOADER_GET_SEARCH_RESULT = 7547;

	/**
	 * Static builder reused for the selection string; onCreateLoader clears it at the start of
	 * every call and copies it out with toString before the loader is built.
	 */
	private static final StringBuilder sb = new StringBuilder();

	private int mMode;
	private int mCategoryId;
	private String mSearch;

	/**
	 * Set in onCreate when the intent lacks what the mode needs; onStart reads it and calls
	 * finish.
	 */
	private boolean mFinish = false;
	private PositionAdapter mAdapter;
	private ListView mList;
	private TextView mTitle;
	private TextView mEmpty;

	private KTAdsLayout mAdsLayout;

	private KTOperationQueue mQueue;

	private KTImageLoader imageLoader;

	public PositionListActivity() {
		super();
		// Taken in the constructor so onDestroy can stop this loader and clear its memory cache.
		imageLoader = KTImageLoader.getInstance();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.position);

		mQueue = DalririoApplication.getOperationQueue();

		// Queues a refresh with its flag false only when a connection exists; the menu's refresh
		// item queues one with true.
		if (NetworkConnectivity.isOnline(this)) {

			RefreshDataOperation ope = new RefreshDataOperation(this, false);
			mQueue.addToQueue(ope);
		}

		mTitle = (TextView) findViewById(R.id.txtTitle);

		Intent intent = getIntent();

		// A missing mode reads as MODE_UNDEF and a missing category as -1, and either one ends the
		// activity.
		mMode = intent.getIntExtra(EXTRA_MODE, MODE_UNDEF);
		mCategoryId = intent.getIntExtra(EXTRA_CATID, -1);
		mSearch = intent.getStringExtra(EXTRA_SEARCH);

		switch (mMode) {
		// The early returns skip the list and banner setup below; closing happens later, in
		// onStart.
		case MODE_UNDEF:
			mFinish = true;
			return;
		case MODE_CATEGORY:
			if (mCategoryId == -1) {
				mFinish = true;
				return;
			}
			mTitle.setText(R.string.titlePos1);
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_BY_CAT, null, this);
			break;
		case MODE_POSITION_LIKE:
			mTitle.setText(R.string.PosWished);
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_LIKED, null, this);
			break;
		case MODE_POSITION_TRY:
			mTitle.setText(R.string.PosDone);
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_TRIED, null, this);
			break;
		case MODE_POSITION_NOT_VIEW:
			mTitle.setText(R.string.PosNotSeen);
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_NOT_VIEW, null, this);
			break;
		case MODE_POSITION_FAV:
			mTitle.setText(R.string.titlePos2);
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_FAV, null, this);
			break;
		case MODE_SEARCH:
			if (mSearch == null) {
				mFinish = true;
			}
			// The title starts at zero and is rewritten with the real count in onLoadFinished.
			String title = "0 " + getString(R.string.searchTitle);
			mTitle.setText(title);
			getSupportLoaderManager().restartLoader(LOADER_GET_SEARCH_RESULT, null, this);
			break;
		}

		mEmpty = (TextView) findViewById(android.R.id.empty);
		mList = (ListView) findViewById(R.id.mylist);
		mList.setOnItemClickListener(this);
		mList.setDivider(null);
		mAdapter = new PositionAdapter(this, null, 0);
		mList.setAdapter(mAdapter);

		mAdsLayout = (KTAdsLayout) findViewById(R.id.ad);
		// The banner keeps a 320 by 50 ratio to the screen width: a 720 pixel wide screen gives
		// 50*720/320f = 112.5, cast down to 112 pixels high.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = (int) (50 * width / 320f);
		mAdsLayout.setMaxHeight(height);
		mAdsLayout.setMaxWidth(width);

		mAdsLayout.setSection(4);
		mAdsLayout.setSubSection(0);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Closes the activity for the modes flagged in onCreate; the tracker call below still
		// runs, and onStop removes it again.
		if (mFinish) {
			finish();
		}
		((DalririoApplication) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdsLayout.onResume();
		Utils.applyBackgroundPref(this, findViewById(R.id.PosGlobContainer));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdsLayout.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((DalririoApplication) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
		// Pushes user position data on every stop, including when the activity closes right after
		// starting.
		UserPositionData.synchronize(getApplicationContext());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and reinflated each time it is prepared so its items are not added
		// twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

		// The adapter item is the cursor moved to the tapped row; the row id passed in becomes the
		// position id sent to the details screen, narrowed to int.
		final Cursor data = (Cursor) adapter.getItemAtPosition(position);
		data.getString(data.getColumnIndex("NAME"));

		Intent intent = new Intent(this, DetailsPositionActivity.class);
		intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
		intent.putExtra("extra_idpos", (int) id);
		// Started for a result so onActivityResult can reload the list when the details screen
		// returns.
		startActivityForResult(intent, REQUEST_POSITION_DETAIL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.parameters:
			Intent settingsActivity = new Intent(getApplicationContext(), ParameterActivity.class);
			startActivity(settingsActivity);
			break;
		case R.id.share:
			onSend();
			break;
		case R.id.about:
			Intent i = new Intent(getApplicationContext(), about.class);
			startActivity(i);
			break;
		case R.id.refresh:
			// Unlike the one in onCreate, this refresh is queued whatever the connectivity, with
			// its flag set to true.
			RefreshDataOperation ope = new RefreshDataOperation(this, true);
			mQueue.addToQueue(ope);
			break;
		case R.id.random:
			Intent intent = new Intent(getApplicationContext(), DetailsPositionActivity.class);
			intent.putExtra("extra_mode", DetailsPositionActivity.MODE_RANDOM);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * Method to share this app
	 */
	private void onSend() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		final Intent originalIntent = getIntent();
		final String action = originalIntent.getAction();

		// When this activity was itself started with ACTION_SEND, its extras are copied first, and
		// the EXTRA_TEXT and EXTRA_SUBJECT set below replace any values under the same keys.
		if (android.content.Intent.ACTION_SEND.equals(action)) {
			intent.putExtras(originalIntent.getExtras());
		}

		// The share text is the localized message followed by a market search link built from this
		// app's package name.
		String to_send = "" + getString(R.string.shareMainText) + " " + "market://search?q=pname:"
				+ getPackageName();
		intent.putExtra(android.content.Intent.EXTRA_TEXT, to_send);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app));
		try {
			String title = "" + this.getString(R.string.share);
			// The chooser lets the user pick the target app; if none can be started, the exception
			// message is shown as a toast.
			intent = Intent.createChooser(intent, title + " via :");
			this.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared image loader and drops its memory cache, then unbinds drawables from
		// the root container.
		imageLoader.stop();
		imageLoader.clearMemoryCache();
		Utils.unbindDrawables(findViewById(R.id.PosGlobContainer));

		System.gc();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		// Maps the stored list order preference to an ORDER BY clause: vote average or view count,
		// ascending or descending, name descending, and name ascending for any other value.
		final String strPref = Utils.getListOrder(this);

		final String ORDERBY;

		if (strPref.contentEquals("NotASC")) {
			ORDERBY = "POSITION.AVGVOTE ASC";
		} else if (strPref.contentEquals("NotDESC")) {
			ORDERBY = "POSITION.AVGVOTE DESC";
		} else if (strPref.contentEquals("PopASC")) {
			ORDERBY = "POSITION.NBVIEWS ASC";
		} else if (strPref.contentEquals("PopDESC")) {
			ORDERBY = "POSITION.NBVIEWS DESC";
		} else if (strPref.contentEquals("AlphaDESC")) {
			ORDERBY = "LOCALENAME.NAME DESC";
		} else {
			ORDERBY = "LOCALENAME.NAME ASC";
		}

		// Every URI below is built for the locale returned by Utils.getLocale.
		final String locale = Utils.getLocale();
		sb.setLength(0);

		switch (id) {
		case LOADER_GET_POSITIONS_BY_CAT:
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithCategoryWithLocale.buildUri(locale,
					String.valueOf(mCategoryId)), null, null, null, ORDERBY);
			break;
		case LOADER_GET_POSITIONS_LIKED:
			// The wished and tried lists read the same user-data URI and differ only in the
			// USER_POP value matched, e.g. "USER_POP = " followed by
			// DetailsPositionActivity.POP_WISHED.
			sb.append("USER_POP").append(" = ").append(DetailsPositionActivity.POP_WISHED);
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithUserDataWithLocale.buildUri(locale),
					null, sb.toString(), null, ORDERBY);
			break;
		case LOADER_GET_POSITIONS_TRIED:
			sb.append("USER_POP").append(" = ").append(DetailsPositionActivity.POP_TRIED);
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithUserDataWithLocale.buildUri(locale),
					null, sb.toString(), null, ORDERBY);
			break;
		case LOADER_GET_POSITIONS_NOT_VIEW:
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithLocale.buildNotSeenUri(locale), null,
					null, null, ORDERBY);
			break;
		case LOADER_GET_POSITIONS_FAV:
			sb.append("USER_FAV").append(" = 1");
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithUserDataWithLocale.buildUri(locale),
					null, sb.toString(), null, ORDERBY);
			break;
		case LOADER_GET_SEARCH_RESULT:
			sb.append("NAME").append(" LIKE ?");
			// The search text is bound as an argument rather than spliced into the selection, and
			// it is wrapped in wildcards, so "ar" becomes "%ar%" and matches any name containing
			// it.
			final String[] selectionArgs = { "%" + mSearch + "%" };
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithLocale.buildUri(locale), null,
					sb.toString(), selectionArgs, ORDERBY);
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_GET_POSITIONS_BY_CAT:
		case LOADER_GET_POSITIONS_NOT_VIEW:
		case LOADER_GET_POSITIONS_FAV:
		case LOADER_GET_POSITIONS_LIKED:
		case LOADER_GET_POSITIONS_TRIED:
		case LOADER_GET_SEARCH_RESULT:
			// A false moveToFirst already means an empty cursor; a null or empty result hides the
			// list and shows the empty text view.
			if (data == null || !data.moveToFirst() || data.getCount() == 0) {
				mList.setVisibility(View.GONE);
				mEmpty.setVisibility(View.VISIBLE);
			} else {
				mList.setVisibility(View.VISIBLE);
				mEmpty.setVisibility(View.GONE);
			}

			// Only search mode shows the result count, replacing the zero title set in onCreate;
			// 12 matches gives "12 " followed by the search title string.
			if (loader.getId() == LOADER_GET_SEARCH_RESULT) {
				String title = data.getCount() + " " + this.getString(R.string.searchTitle);
				mTitle.setText(title);
			}

			// swapCursor hands the cursor to the adapter, while the loader keeps ownership of it
			// and closes it.
			mAdapter.swapCursor(data);
			break;

		default:
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	/**
	 * Restarts the loader for the current mode without touching the title; MODE_UNDEF matches no
	 * case and does nothing.
	 */
	private void refresh() {
		switch (mMode) {
		case MODE_CATEGORY:
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_BY_CAT, null, this);
			break;
		case MODE_POSITION_LIKE:
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_LIKED, null, this);
			break;
		case MODE_POSITION_TRY:
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_TRIED, null, this);
			break;
		case MODE_POSITION_NOT_VIEW:
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_NOT_VIEW, null, this);
			break;
		case MODE_POSITION_FAV:
			getSupportLoaderManager().restartLoader(LOADER_GET_POSITIONS_FAV, null, this);
			break;
		case MODE_SEARCH:
			getSupportLoaderManager().restartLoader(LOADER_GET_SEARCH_RESULT, null, this);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code triggers the reload, because only the request code is checked.
		if (requestCode == REQUEST_POSITION_DETAIL) {
			refresh();
		}
	}
}
