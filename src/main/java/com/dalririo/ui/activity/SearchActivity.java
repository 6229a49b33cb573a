/*
 * A dialog-style screen where the user types a search term, with autocomplete suggestions drawn
 * from all localized position rows. It hands the text back to its caller. A single loader fills
 * the suggestion adapter; OK returns the text under EXTRA_SEARCH with RESULT_OK, and Cancel
 * returns RESULT_CANCELED.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.provider.DalririoContract;
import com.dalririo.ui.adapter.SearchAdapter;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;

public class SearchActivity extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = SearchActivity.class.getSimpleName();
	private static final boolean DEBUG_MODE = false;

	public static final String EXTRA_SEARCH = "extra_search";

	private static final int LOADER_GET_POSITIONS = 3287;

	private AutoCompleteTextView mTextComplete;
	private SearchAdapter mAdapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.search_dialog);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		mTextComplete = (AutoCompleteTextView) findViewById(R.id.txtSearch);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		mAdapter = new SearchAdapter(this, null);
		// Suggestions appear once at least two characters are typed.
		mTextComplete.setThreshold(2);
		mTextComplete.setAdapter(mAdapter);
		// initLoader reuses an existing loader with this id instead of starting a new query.
		getSupportLoaderManager().initLoader(LOADER_GET_POSITIONS, null, this /* LoaderCallbacks<Cursor> */);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			// With empty text, OK does nothing and the dialog stays open.
			if (!mTextComplete.getText().toString().contentEquals("")) {
				// Removes the space after each apostrophe, so "l' eau" becomes "l'eau".
				String ret = mTextComplete.getText().toString().replace("' ", "'");
				Intent intent = new Intent();
				intent.putExtra(EXTRA_SEARCH, ret);
				setResult(RESULT_OK, intent);
				finish();
			}

			break;
		case R.id.btnCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		((DalririoApplication) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}

	@Override
	protected void onStop() {
		super.onStop();
		UserPositionData.synchronize(getApplicationContext());
		((DalririoApplication) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		final String locale = Utils.getLocale();

		switch (id) {
		case LOADER_GET_POSITIONS:
			// No selection and no sort order, so every position row for the locale reaches the
			// suggestion adapter.
			cursorLoader = new CursorLoader(this, DalririoContract.TBLPositionWithLocale.buildUri(locale), null, null,
					null, null);
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_GET_POSITIONS:
			mAdapter.swapCursor(data);
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Clears the adapter's cursor before the loader closes it.
		mAdapter.swapCursor(null);
	}

}
