/*
 * Shows positions loaded from the content provider for the current locale, sorted by average vote
 * in descending order, in a list backed by a PositionAdapter. Loading goes through the support
 * LoaderManager: onResume starts or reconnects the loader, onLoadFinished swaps the cursor into
 * the adapter and onLoaderReset clears it. A row tap opens the details screen in view mode for
 * that row's id. On stop, position data is synchronised, and on destroy image loading stops and
 * the drawables are unbound.
 */
package com.dalririo.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.ui.adapter.PositionAdapter;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.imageloader.KTImageLoader;

public class StatsViewActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final boolean DEBUG_MODE = false;
	private static final String TAG = "StatsViewActivity";
	private ListView mList;
	public PositionAdapter mAdapter;
	/**
	 * Loader id checked in onCreateLoader and onLoadFinished; other ids are ignored.
	 */
	private static final int LOADER_GET_POSITIONS = 6684;

	private KTImageLoader imageLoader = KTImageLoader.getInstance();

	/**
	 * Method called on the creation
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_view);

		mList = (ListView) findViewById(android.R.id.list);
		mList.setDivider(null);
		mList.setOnItemClickListener(this);
		// Until a cursor is swapped in, the adapter has no data and the list shows nothing.
		mAdapter = new PositionAdapter(this, null, PositionAdapter.MODE_NOTE);
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.applyBackgroundPref(this, findViewById(R.id.LinearLayout01));
		// On the first resume this creates the loader through onCreateLoader; afterwards the
		// existing loader and its last result are reused.
		getSupportLoaderManager().initLoader(LOADER_GET_POSITIONS,
				null, this);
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

		UserPositionData.synchronize(getApplicationContext());

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.deleteActivityTrack();
	}

	public void onItemClick(final AdapterView<?> parent, final View v,
			final int position, final long id) {

		// For a cursor-backed list this returns the cursor already positioned on the tapped row.
		final Cursor cursor = (Cursor) (parent.getItemAtPosition(position));
		final int columnIndex = cursor.getColumnIndex("NAME");
		final String title = cursor.getString(columnIndex);

		final Intent intent = new Intent(this, DetailsPositionActivity.class);
		intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
		// Only the mode and the id narrowed to int are sent; the details screen is left to look
		// the row up itself.
		intent.putExtra("extra_idpos", (int) id);

		startActivity(intent);
	}

	/**
	 * Method called on the destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		imageLoader.stop();
		imageLoader.clearMemoryCache();

		Utils.unbindDrawables(findViewById(R.id.LinearLayout01));
		System.gc();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		final String locale = Utils.getLocale();

		// Returns null for any id other than the positions loader.
		switch (id) {
		case LOADER_GET_POSITIONS:
			// The sort clause names the POSITION table's AVGVOTE column, so the highest-rated rows
			// come first.
			cursorLoader = new CursorLoader(this,
					DalririoContract.TBLPositionWithLocale.buildUri(locale),
					null, null, null, "POSITION.AVGVOTE DESC");
			break;
		default:
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_GET_POSITIONS:
			// Results for other loader ids are dropped.
			mAdapter.swapCursor(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clearing the cursor here keeps the adapter from touching a cursor the loader is
		// releasing.
		mAdapter.swapCursor(null);
	}

}
