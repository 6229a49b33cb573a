/*
 * Lists positions from the content provider, sorted by average vote from highest to lowest,
 * through the support loader framework. The adapter starts with no cursor; onCreateLoader builds a
 * query for the current locale, onLoadFinished hands the result to the adapter, and onLoaderReset
 * detaches it. Tapping a row opens the details screen for that row's id. On destroy the image
 * loader is stopped, its memory cache cleared and the layout's drawables unbound.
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

public class StatsNoteActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static final boolean DEBUG_MODE = false;
	private static final String TAG = "StatsViewActivity";
	private ListView mList;
	public PositionAdapter mAdapter;
	/**
	 * Id used to match this loader in the callbacks; any other id gets no loader.
	 */
	private static final int LOADER_GET_POSITIONS = 5487;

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
		// Built with a null cursor, so the list is empty until the first load finishes.
		mAdapter = new PositionAdapter(this, null, PositionAdapter.MODE_NOTE);
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.applyBackgroundPref(this, findViewById(R.id.LinearLayout01));
		// initLoader reuses an existing loader with this id, so later resumes reconnect to it
		// instead of querying again; only the first call reaches onCreateLoader.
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

		// The item at a position is the adapter's cursor, moved to that row.
		final Cursor cursor = (Cursor) (parent.getItemAtPosition(position));
		final int columnIndex = cursor.getColumnIndex("NAME");
		final String title = cursor.getString(columnIndex);

		final Intent intent = new Intent(this, DetailsPositionActivity.class);
		intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
		// The row id is cast to int, so an id outside the int range would be truncated.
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

		// An unknown id returns null instead of a loader.
		switch (id) {
		case LOADER_GET_POSITIONS:
			// No projection or selection is given, so all columns and rows the locale URI exposes
			// come back, ordered by the POSITION table's AVGVOTE column, descending.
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
			// The adapter shows the new cursor; the loader keeps ownership of it and closes it
			// itself.
			mAdapter.swapCursor(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaching here drops the adapter's hold on a cursor the loader is about to close, so the
		// list never reads a closed cursor.
		mAdapter.swapCursor(null);
	}

}
