/*
 * Shows the categories in a two-column grid, fed by two cursor loaders that both hand their
 * results to the same adapter: one loads localized category names and the other loads position
 * counts per category. Tapping a cell opens the position list for that category. The search icon
 * opens a search screen for a result, and the text it returns opens the position list in search
 * mode. The options menu leads to settings, sharing, about and a random position, or queues a data
 * refresh. Lifecycle callbacks forward resume and pause to the ad layout and add or remove an
 * activity track on start and stop.
 */
package com.dalririo.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.provider.DalririoContract;
import com.dalririo.ui.adapter.CategoryAdapter;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.about.about;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.imageloader.KTImageLoader;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

/**
 * Ecran de la liste des categories
 * 
 */
public class CategoryActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener
{

	private static final boolean DEBUG_MODE = false;
	private static final String TAG = "CategoryActivity";
	/**
	 * The two loader ids differ, so onLoadFinished and onLoaderReset can tell which cursor arrived
	 * by checking loader.getId().
	 */
	private static final int LOADER_GET_CATEGORY_LIST = 7621;
	private static final int LOADER_GET_POSITION_COUNT = 6854;
	/**
	 * Passed to startActivityForResult for the search screen and checked again in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_SEARCH_ACTIVITY = 4182;

	private GridView mCategoryList;
	private CategoryAdapter mAdapter;
	private ProgressBar mProgress;
	/**
	 * Shared instance from getInstance; onDestroy stops it and clears its memory cache.
	 */
	private KTImageLoader imageLoader = KTImageLoader.getInstance();
	private KTAdsLayout mAdsLayout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);

		mCategoryList = (GridView) findViewById(android.R.id.list);
		mProgress = (ProgressBar) findViewById(R.id.pbCat);

		// Discriminating Listview
		mCategoryList.setClickable(false);
		mCategoryList.setFocusable(false);
		mCategoryList.invalidate();

		// The adapter starts with no cursor; onLoadFinished swaps in the category cursor once it
		// is loaded.
		mAdapter = new CategoryAdapter(this, null);
		mCategoryList.setAdapter(mAdapter);
		mCategoryList.setOnItemClickListener(this);
		mCategoryList.setNumColumns(2);
		findViewById(R.id.imgSearch).setOnClickListener(this);

		// Category list
		getSupportLoaderManager().restartLoader(LOADER_GET_CATEGORY_LIST, null, this);
		// Position count per category
		getSupportLoaderManager().restartLoader(LOADER_GET_POSITION_COUNT, null, this);

		mAdsLayout = (KTAdsLayout) findViewById(R.id.ad);

		DisplayMetrics metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Get the screen size
		int widthPixels = metrics.widthPixels;

		// The ad height is scaled from the screen width at a 50:320 ratio. Casting to float keeps
		// the fraction, and the int cast then truncates it: a width of 720 gives 36000 / 320 =
		// 112.5, which becomes 112.
		int heightPixelsMaximum = (int) ((widthPixels * 50) / (float) 320);
		mAdsLayout.setMaxHeight(heightPixelsMaximum);
		mAdsLayout.setMaxWidth(widthPixels);
		mAdsLayout.setSection(3);
		mAdsLayout.setSubSection(0);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mAdsLayout.onResume();
		// The background preference is reapplied on every resume, so a change made in another
		// screen shows when the user returns here.
		Utils.applyBackgroundPref(this, findViewById(R.id.CatGlobContainer));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mAdsLayout.onPause();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		((DalririoApplication) getApplication()).getMediaMetrieTracker().addActivityTrack();

		// synchronize user position
		UserPositionData.synchronize(getApplicationContext());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		((DalririoApplication) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Only a successful search result is handled. Its extra_search text is passed unchanged to
		// the position list.
		if (requestCode == REQUEST_CODE_SEARCH_ACTIVITY && resultCode == RESULT_OK)
		{
			Intent intent = new Intent(getApplicationContext(), PositionListActivity.class);
			intent.putExtra("extra_mode", PositionListActivity.MODE_SEARCH);
			intent.putExtra("extra_search", data.getStringExtra("extra_search"));
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The image loader is stopped and its memory cache is cleared before the container's
		// drawables are unbound.
		imageLoader.stop();
		imageLoader.clearMemoryCache();
		Utils.unbindDrawables(findViewById(R.id.CatGlobContainer));
		System.gc();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is cleared before inflating because this runs each time the menu is shown;
		// otherwise the items would be added again.
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.parameters:
				// go directly to the parameter panel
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
				KTOperationQueue queue = DalririoApplication.getOperationQueue();
				RefreshDataOperation ope = new RefreshDataOperation(this, true);
				queue.addToQueue(ope);
				break;
			case R.id.random:
				Intent intent = new Intent(getApplicationContext(), DetailsPositionActivity.class);
				intent.putExtra("extra_mode", DetailsPositionActivity.MODE_RANDOM);
				startActivity(intent);
				break;
			default:
				break;
		}
		// Returns true for every item, including ids that no case matches.
		return true;
	}

	/**
	 * Show share view
	 */
	private void onSend()
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		Intent originalIntent = getIntent();
		// If this activity was itself started by ACTION_SEND, its extras are copied first. The
		// EXTRA_TEXT and EXTRA_SUBJECT put afterwards replace any copied values under those keys.
		if (Intent.ACTION_SEND.equals(originalIntent.getAction()))
		{
			intent.putExtras(originalIntent.getExtras());
		}

		// The shared text is the localized message, a space, and a market search link built from
		// this app's package name.
		String to_send = getString(R.string.shareMainText) + " " + "market://search?q=pname:" + getPackageName();
		intent.putExtra(android.content.Intent.EXTRA_TEXT, to_send);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app));
		try
		{
			String title = getString(R.string.share);
			intent = Intent.createChooser(intent, title + " via :");
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Shows the exception message in a toast if no activity can handle the chooser.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{

		// Stays null for any id other than the two loader constants.
		Loader<Cursor> loader = null;
		switch (id)
		{
			case LOADER_GET_CATEGORY_LIST:
				// Getting cursor
				String[] proj =
				{ Utils.getTablesColNameFormat("CATEGORY", "_id"),
				// name
						Utils.getTablesColNameFormat("LOCALENAME", "NAME"),
						// Defname
						Utils.getTablesColNameFormat("CATEGORY", "DEFNAME"),
						// localcategory
						Utils.getTablesColNameFormat("LOCALENAME", "CATEGORY") };
				// The locale picks the URI, so the NAME column comes from the locale-specific name
				// rows, alongside the category's DEFNAME.
				String language = Utils.getLocale();
				Uri uri = DalririoContract.TBLCategoryWithLocale.buildUri(language);
				loader = new CursorLoader(this, uri, proj, null, null, null);
				break;

			// This loader uses the count URI with no projection, selection or sort order.
			case LOADER_GET_POSITION_COUNT:
				// Getting cursor

				loader = new CursorLoader(this, DalririoContract.TBLPositionsToCat.CONTENT_URI_COUNT, null, null, null, null);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId())
		{
			case LOADER_GET_CATEGORY_LIST:

				mAdapter.swapCursor(data);
				// The progress bar is hidden only when the category list arrives; the count cursor
				// does not affect it.
				mProgress.setVisibility(View.GONE);
				break;

			case LOADER_GET_POSITION_COUNT:

				mAdapter.setCursorPositonCount(data);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Any id other than the count loader is treated as the category list, and its cursor is
		// cleared with swapCursor(null).
		if (loader.getId() == LOADER_GET_POSITION_COUNT) mAdapter.setCursorPositonCount(null);
		else mAdapter.swapCursor(null);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.imgSearch:
				Intent intent = new Intent(this, SearchActivity.class);

				startActivityForResult(intent, REQUEST_CODE_SEARCH_ACTIVITY);
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		Intent intent = new Intent(this, PositionListActivity.class);
		intent.putExtra("extra_mode", PositionListActivity.MODE_CATEGORY);
		// The adapter row id is narrowed to int for the extra_catid extra.
		intent.putExtra("extra_catid", (int) id);
		startActivity(intent);
	}

}
