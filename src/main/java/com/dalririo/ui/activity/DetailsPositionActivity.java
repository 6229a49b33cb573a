/*
 * Shows one position's details and lets the user mark it as never, wished or tried, rate it, add
 * or remove it as a favorite and share it. The flow is chained. In random mode a loader first
 * picks one position and adopts its id. A query then fetches the user's row for that id and
 * inserts a default row if none exists, and its result starts the position loader. onLoadFinished
 * passes the joined row to refresh, which fills the views and installs the listeners. Updates sent
 * with TOKEN_REFRESH_DATA reload that row when they complete. mCurrentPosition holds the latest
 * row, which the listeners, the menu and sharing all read.
 */
package com.dalririo.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.business.Constants;
import com.dalririo.handler.QueryHandler;
import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Activité de détail d'une position.
 * 
 * 
 * 
 */
public class DetailsPositionActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener, LoaderManager.LoaderCallbacks<Cursor>,
		QueryHandler.QueryCallBack {

	/**
	 * DEBUG MODE
	 */
	private static final boolean DEBUG_MODE = false; // DEBUG_MODE -> false

	/**
	 * CST
	 */
	private static final String TAG = "DetailsPositionActivity";

	/**
	 * EXTRA
	 */
	public static final int MODE_VIEWPOS = 0;
	/**
	 * In MODE_RANDOM, EXTRA_IDPOS is not needed: onLoadFinished takes the id from the random row
	 * and then switches mMode to MODE_VIEWPOS.
	 */
	public static final int MODE_RANDOM = 1;
	public static final String EXTRA_MODE = "extra_mode";
	public static final String EXTRA_IDPOS = "extra_idpos";

	/**
	 * Radio Group
	 */
	public static final int POP_NOTHING = 0;
	/**
	 * These are the values stored in the USER_POP column. refresh and onCheckedChanged map them to
	 * and from the radio buttons and the rating bar.
	 */
	public static final int POP_TRIED = 1;
	public static final int POP_WISHED = 2;
	public static final int POP_NEVER = 3;

	/**
	 * Queries
	 */
	private static final int TOKEN_REFRESH_DATA = 2471;
	/**
	 * Tokens come back to onRequestFinished. TOKEN_REFRESH_DATA marks updates whose completion
	 * must reload the position row. Updates sent with token 0 fall into the default branch and
	 * trigger no reload.
	 */
	private static final int TOKEN_GET_USER_DATA = 2874;
	private static final int TOKEN_CREATE_USER_DATA = 5874;

	/**
	 * Loaders
	 */
	private static final int LOADER_GET_RANDOM_POSITION = 4895;
	/**
	 * Loader ids are sent to onCreateLoader and checked again in onLoadFinished to tell the random
	 * pick from the full position row.
	 */
	private static final int LOADER_GET_CURRENT_POSITION = 6845;

	/**
	 * Fields
	 */
	private ProgressDialog mWaitDialog;
	/**
	 * mImageIsLoad makes later refreshes keep the image already requested. mFirstStart makes the
	 * first load use initLoader and every later one use restartLoader, so each reload runs a new
	 * query.
	 */
	private boolean mImageIsLoad = false;
	private boolean mFirstStart = true;

	/**
	 * ImageLoader
	 */
	private KTImageLoader imageLoader = KTImageLoader.getInstance();

	/**
	 * Pos details
	 */
	private TextView mTxtName;
	private TextView mTxtDescri;
	private TextView mTxtVote;
	private RatingBar mRatIndicator;
	private RatingBar mRatVote;
	private ImageView mPositionImage;
	private ImageView mImgChangeMind;
	private RadioButton mRadioNever;
	private RadioButton mRadioLike;
	private RadioButton mRadioTry;
	private RadioGroup mRadioGroup;

	/**
	 * Set only when a view-mode launch has no usable id. In that case no layout is inflated and
	 * onStart finishes the activity.
	 */
	private boolean mFinish;
	private int mMode;
	private int mPositionId;

	/**
	 * AdLayout
	 */
	private KTAdsLayout mAdsLayout;

	/** Formatter */
	private DecimalFormat nf = new DecimalFormat("#,###,###");

	/**
	 * Latest row from LOADER_GET_CURRENT_POSITION, kept open and owned by the activity. It is
	 * closed when a newer row replaces it and in onDestroy. The vote listeners, the menu and
	 * sharing read it, and the menu treats null as not loaded yet.
	 */
	private Cursor mCurrentPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Both extras default to 0, so a launch with no extras counts as view mode with id 0 and
		// sets mFinish.
		mPositionId = intent.getIntExtra(EXTRA_IDPOS, 0);
		mMode = intent.getIntExtra(EXTRA_MODE, 0);
		if (mPositionId <= 0 && mMode == MODE_VIEWPOS) {
			mFinish = true;
		} else {
			setContentView(R.layout.posdetails);

			// The indeterminate dialog stays up until the first refresh dismisses it and clears
			// the field.
			mWaitDialog = ProgressDialog.show(this, "",
					getString(R.string.loading), true);

			// Position description
			mPositionImage = (ImageView) findViewById(R.id.imgPos);
			mTxtName = (TextView) findViewById(R.id.lblPos);
			mTxtDescri = (TextView) findViewById(R.id.txtDescripPos);
			mTxtVote = (TextView) findViewById(R.id.txtNbVote);
			mRatVote = (RatingBar) findViewById(R.id.Vote);
			mRadioGroup = (RadioGroup) findViewById(R.id.rdGrp);
			mRatIndicator = (RatingBar) findViewById(R.id.ratingbar_Indicator);
			mImgChangeMind = (ImageView) findViewById(R.id.btnChangeMind);
			mRadioNever = (RadioButton) findViewById(R.id.cbNever);
			mRadioLike = (RadioButton) findViewById(R.id.cbLike);
			mRadioTry = (RadioButton) findViewById(R.id.cbTried);

			// Setup AdLayout
			mAdsLayout = (KTAdsLayout) findViewById(R.id.ad);
			// calculate adlayout's height
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			// The ad height keeps a 50:320 ratio to the screen width. For example, a width of 720
			// gives 50*720/320 = 112.5, which the cast truncates to 112.
			int height = (int) ((50 * width) / 320f);
			mAdsLayout.setMaxHeight(height);
			mAdsLayout.setMaxWidth(width);
			mAdsLayout.setSection(5);
			mAdsLayout.setSubSection(0);

			// In random mode the view is sent once the position is picked (onLoadFinished).
			if (mMode != MODE_RANDOM)
				UserPositionData.addViewToPosition(this, mPositionId);
		}
	}

	public void onResume() {
		super.onResume();
		Utils.applyBackgroundPref(this, findViewById(R.id.DetailsContainer));

		// Only the first resume in random mode reaches this branch, because onLoadFinished
		// switches mMode to view mode. Later resumes re-query the chosen position's user data
		// instead of drawing a new one.
		if (mMode == MODE_RANDOM) {
			// Init Loader.
			getSupportLoaderManager().restartLoader(LOADER_GET_RANDOM_POSITION,
					null, this);
		} else {
			// The answer arrives in onRequestFinished under TOKEN_GET_USER_DATA. That handler
			// creates the row if it is missing and then starts the position loader.
			QueryHandler getUserData = new QueryHandler(this, this);
			getUserData.startQuery(TOKEN_GET_USER_DATA, null,
					DalririoContract.TBLUserData.buildUri(mPositionId + ""),
					null, null, null, null);
		}
		mAdsLayout.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mAdsLayout.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Finishing here, not in onCreate, lets onCreate return normally without a layout when the
		// launch is invalid.
		if (mFinish) {
			finish();
		}

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.addActivityTrack();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop calls UserPositionData.synchronize; views and votes on this screen are
		// recorded through that same class.
		UserPositionData.synchronize(getApplicationContext());

		((DalririoApplication) getApplication()).getMediaMetrieTracker()
				.deleteActivityTrack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The loader's cursor is kept in mCurrentPosition rather than closed after binding, so it
		// must be closed here.
		if (mCurrentPosition != null) {
			mCurrentPosition.close();
		}

		imageLoader.stop();
		imageLoader.clearMemoryCache();
		// A launch without an id set no layout to unbind.
		if (!mFinish) Utils.unbindDrawables(findViewById(R.id.DetailsContainer));
		System.gc();
	}

	/**
	 * Binds a cursor already moved to its first row; onLoadFinished is the only caller. The
	 * listeners set here capture this row's userVote and tag, so each reload reinstalls them with
	 * current values.
	 */
	private void refresh(Cursor cursor) {
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}

		int col_defname = cursor.getColumnIndex("DEFNAME");
		int col_name = cursor.getColumnIndex("NAME");
		int col_about = cursor.getColumnIndex("ABOUT");
		int col_userVote = cursor.getColumnIndex("USER_VOTE");
		int col_userPop = cursor.getColumnIndex("USER_POP");
		int col_avgVote = cursor.getColumnIndex("AVGVOTE");
		int col_nbVote = cursor.getColumnIndex("NBVOTES");

		final String tag = cursor.getString(col_defname);
		final String name = cursor.getString(col_name);
		final String descri = cursor.getString(col_about);
		final int userVote = cursor.getInt(col_userVote);
		int userPop = cursor.getInt(col_userPop);
		float avgVote = cursor.getFloat(col_avgVote);
		int nbVote = cursor.getInt(col_nbVote);

		/** Image Position **/
		if (!mImageIsLoad && Constants.checker != null
				&& Constants.checker.currentImages != null) {
			// The lookup key is the tag with its "pos_" prefix removed. An index of -1 leaves
			// mImageIsLoad false, so the next refresh tries again.
			Integer index = Constants.checker.findImage(tag
					.replace("pos_", ""));

			if (index != -1) {

				// The URL keeps the full tag. For example, tag "pos_12" gives the found entry's
				// base URL followed by "/imgpos_12.png".
				String url = Constants.checker.currentImages.get(index).getUrl()
						+ "/img" + tag + ".png";
				KTDisplayImageOption options = new KTDisplayImageOption.Builder()
						.cacheOnDisc().cacheInMemory()
						.showStubImage(R.drawable.dalririo_text).build();
				imageLoader.displayImage(url, mPositionImage, options);
				mImageIsLoad = true;
			}
		}

		mPositionImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ZoomActivity.class);

				// The zoom screen receives the image name "imgzoom" plus the full tag.
				intent.putExtra("IMAGE_NAME", "imgzoom" + tag);
				startActivity(intent);
			}
		});

		// Text
		mTxtName.setText(name);
		mTxtDescri.setText(descri);

		mRatVote.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The fromUser check ignores programmatic calls to setRating, such as those in
				// refresh and in the change-of-mind handler, so only a real tap writes a vote.
				if (fromUser) {
					int value = (int) rating;
					// 1’, update UserData table set POP = 1 for the displayed
					// position
					UserPositionData.addVoteToPosition(
							DetailsPositionActivity.this, mPositionId, value);
					final ContentValues cvUD = new ContentValues();
					// Rating a position also marks it as tried, keeping USER_POP and USER_VOTE
					// consistent.
					cvUD.put("USER_POP", POP_TRIED);
					cvUD.put("USER_VOTE", value);
					QueryHandler requestUD = new QueryHandler(
							DetailsPositionActivity.this,
							DetailsPositionActivity.this);
					// This update uses token 0 and triggers no reload. The reload comes from the
					// position update below, which uses TOKEN_REFRESH_DATA.
					requestUD.startUpdate(0, null,
							DalririoContract.TBLUserData.buildUri(mPositionId
									+ ""), cvUD, null, null);

					// 2’ Upadte Position set VOTE = (VOTE * NBSTAR - OLD STAR + STAR) /
					// (NBSTAR, plus one for a first vote)

					float avgVote = mCurrentPosition.getFloat(mCurrentPosition
							.getColumnIndex("AVGVOTE"));
					int nbrVote = mCurrentPosition.getInt(mCurrentPosition
							.getColumnIndex("NBVOTES"));

					// The old vote is replaced by the new one. The count rises only when the user
					// had no earlier vote. Example: average 4.0 over 3 votes plus a first vote of
					// 5 gives (12-0+5)/4 = 4.25. Changing that 5 to 3 then gives (17-5+3)/4 =
					// 3.75.
					float newAvg = ((avgVote * nbrVote) - userVote + value) / (userVote == 0 && value > 0 ? nbrVote + 1 : nbrVote);
					final ContentValues cvP = new ContentValues();
					cvP.put("AVGVOTE", newAvg);
					if (userVote == 0 && value > 0) {
						cvP.put("NBVOTES", nbrVote + 1);
					}
					QueryHandler requestP = new QueryHandler(
							DetailsPositionActivity.this,
							DetailsPositionActivity.this);
					requestP.startUpdate(TOKEN_REFRESH_DATA, null,
							DalririoContract.TBLPosition.buildUri(mPositionId
									+ ""), cvP, null, null);

				}
			}

		});

		mImgChangeMind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// setRating here is not from the user, so the rating listener does not write a
				// vote. clearCheck reaches onCheckedChanged with no checked id, which stores
				// POP_NOTHING.
				mRatVote.setRating(0);
				mRatVote.setVisibility(View.GONE);
				mImgChangeMind.setVisibility(View.GONE);
				mRadioGroup.setVisibility(View.VISIBLE);
				mRadioGroup.clearCheck();

				UserPositionData.addVoteToPosition(
						DetailsPositionActivity.this, mPositionId, 0);

				final ContentValues cvUD = new ContentValues();
				cvUD.put("USER_POP", POP_NOTHING);
				cvUD.put("USER_VOTE", 0);
				QueryHandler requestUD = new QueryHandler(
						DetailsPositionActivity.this, null);
				requestUD.startUpdate(0, null,
						DalririoContract.TBLUserData.buildUri(mPositionId
								+ ""), cvUD, null, null);

				// Remove the user's previous vote from the vote count and the average

				float avgVote = mCurrentPosition.getFloat(mCurrentPosition
						.getColumnIndex("AVGVOTE"));
				int nbrVote = mCurrentPosition.getInt(mCurrentPosition
						.getColumnIndex("NBVOTES"));

				// Count and average change only if the row shown had a vote. userVote was captured at
				// the last refresh, and each TOKEN_REFRESH_DATA result reloads the row and
				// reinstalls these listeners with the current value.
				if (userVote > 0) {
					final ContentValues cvP = new ContentValues();
					// The user's vote is taken out of the average. Example: average 3.75 over 4
					// votes minus a vote of 3 gives (15-3)/3 = 4.0 and a count of 3. With a single
					// vote, both the average and the count go to 0 to avoid dividing by zero.
					cvP.put("AVGVOTE", nbrVote > 1 ? ((avgVote * nbrVote) - userVote) / (nbrVote - 1) : 0);
					cvP.put("NBVOTES", nbrVote - 1);
					QueryHandler requestP = new QueryHandler(
							DetailsPositionActivity.this,
							DetailsPositionActivity.this);
					requestP.startUpdate(TOKEN_REFRESH_DATA, null,
							DalririoContract.TBLPosition.buildUri(mPositionId
									+ ""), cvP, null, null);
				}
			}
		});

		// Rating bar

		switch (userPop) {
		case POP_NOTHING:
			// Unknown state
			mRatVote.setRating(0);
			mRatVote.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
			mRadioLike.setChecked(false);
			mRadioTry.setChecked(false);
			mRadioNever.setChecked(false);
			mImgChangeMind.setVisibility(View.GONE);
			break;
		case POP_TRIED:
			// Tried
			mRatVote.setRating(userVote);
			mRatVote.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
			mRadioLike.setChecked(false);
			mRadioNever.setChecked(false);
			mImgChangeMind.setVisibility(View.VISIBLE);
			break;
		case POP_WISHED:
			// Wished
			mRatVote.setRating(0);
			mRatVote.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
			mRadioLike.setChecked(true);
			mRadioTry.setChecked(false);
			mRadioNever.setChecked(false);
			mImgChangeMind.setVisibility(View.GONE);
			break;
		case POP_NEVER:
			// Never
			mRatVote.setRating(0);
			mRatVote.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
			mRadioLike.setChecked(false);
			mRadioTry.setChecked(false);
			mRadioNever.setChecked(true);
			mImgChangeMind.setVisibility(View.GONE);
			break;
		}

		// Vote indicator
		mRatIndicator.setRating(avgVote);
		// The pattern groups thousands with the default locale's separator. For example, 12345
		// votes shows as "12,345" followed by the vote label.
		mTxtVote.setText(nf.format(nbVote) + " "
				+ getString(R.string.view_vote));

		// Each child of the radio group is cast to RadioButton, so the group must hold nothing
		// else.
		if (Utils.getThemePreference(this).contains("Blue")) {
			for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
				((RadioButton) mRadioGroup.getChildAt(i))
						.setButtonDrawable(R.drawable.custom_radiobutton_blue);
			}
		} else {
			for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
				((RadioButton) mRadioGroup.getChildAt(i))
						.setButtonDrawable(R.drawable.custom_radiobutton);
			}
		}

		// The listener is attached only after the checks above have been set, so the first binding
		// writes nothing back.
		mRadioGroup.setOnCheckedChangeListener(this);
	}

	// -----------------------------------------------------------------------

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Favorie option menu

		if (mCurrentPosition == null) {
			// Returning false hides the menu until a position row has been loaded.
			return false;
		}

		int fav = mCurrentPosition.getInt(mCurrentPosition
				.getColumnIndex("USER_FAV"));
		MenuInflater inflater = getMenuInflater();
		// The menu is cleared and inflated again on each prepare, so it always offers add or
		// delete according to the current USER_FAV.
		menu.clear();

		if (fav == 0) {
			inflater.inflate(R.menu.detail_menu_add, menu);
		} else {
			inflater.inflate(R.menu.detail_menu_delete, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.Favorite:
			// ---------------------------------------------------------------
			// ADD FAVORITES
			// ---------------------------------------------------------------

			ContentValues cv = new ContentValues();
			cv.put("USER_FAV", true);

			// When the update completes, TOKEN_REFRESH_DATA causes a reload that carries the new
			// USER_FAV value.
			QueryHandler addFav = new QueryHandler(this, this);
			addFav.startUpdate(TOKEN_REFRESH_DATA, null,
					DalririoContract.TBLUserData.buildUri(mPositionId + ""),
					cv, null, null);
			// The position is reloaded, and once more when the update is done (TOKEN_REFRESH_DATA),
			// so that USER_FAV, and with it the menu choice, reflects the change.
			getSupportLoaderManager().restartLoader(LOADER_GET_CURRENT_POSITION,
					null, this);
			break;

		case R.id.delFavorite:
			// ---------------------------------------------------------------
			// REMOVE FAVORITES
			// ---------------------------------------------------------------

			cv = new ContentValues();
			cv.put("USER_FAV", false);

			// This mirrors the add case. The restart below and the TOKEN_REFRESH_DATA reload both
			// refresh the menu state.
			QueryHandler delFav = new QueryHandler(this, this);
			delFav.startUpdate(TOKEN_REFRESH_DATA, null,
					DalririoContract.TBLUserData.buildUri(mPositionId + ""),
					cv, null, null);
			getSupportLoaderManager().restartLoader(LOADER_GET_CURRENT_POSITION,
					null, this);
			break;

		case R.id.SharePos:
			// ---------------------------------------------------------------
			// SHARE POSITION
			// ---------------------------------------------------------------
			onSend();
			break;

		default:
			break;
		}
		return true;
	}

	// -----------------------------------------------------------------------
	private void onSend() {

		// Without a loaded row there is nothing to share, and the call does nothing.
		if (mCurrentPosition != null) {

			// Preparing information for the best

			String name = mCurrentPosition.getString(mCurrentPosition
					.getColumnIndex("NAME"));
			String tag = mCurrentPosition.getString(mCurrentPosition
					.getColumnIndex("DEFNAME"));

			// Preparing intent for the position

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");

			// Preparing extra for let the receiving app works right.

			Intent originalIntent = getIntent();
			String action = originalIntent.getAction();
			// Extras are copied only when this activity was itself launched by ACTION_SEND.
			if (Intent.ACTION_SEND.equals(action)) {
				intent.putExtras(originalIntent.getExtras());
			}

			// composing text

			String lang;

			Locale l = Locale.getDefault();
			// Only four language codes are passed on as they are. Any other, for example "it", is
			// sent as "default".
			if (l.getLanguage().contentEquals("fr")
					|| l.getLanguage().contentEquals("en")
					|| l.getLanguage().contentEquals("es")
					|| l.getLanguage().contentEquals("de")) {
				lang = l.getLanguage();
			} else {
				lang = "default";
			}

			// The shared text's placeholder "$(Position)" is replaced by the position name.
			String txt = getString(R.string.shareDetailsText).replace(
					"$(Position)", name);
			String to_send = txt
					+ " http://backend.example/dalririo/kama.php?lang="
					+ lang + "&pos=" + tag;
			String subject = getString(R.string.share_subject) + " " + name;

			intent.putExtra(android.content.Intent.EXTRA_TEXT, to_send);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);

			// Let's Send

			try {
				String title = getString(R.string.share);
				// Wrapping the intent in a chooser lets the user pick the app. If no app can be
				// started, the exception message is shown in a toast.
				intent = Intent.createChooser(intent, title + " via :");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// -----------------------------------------------------------------------

	/**
	 * Changement des états de favorie.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Update option in db
		ContentValues cv = new ContentValues();

		// The default case covers clearCheck, which reports no checked id, and stores POP_NOTHING.
		switch (checkedId) {
		case R.id.cbNever:
			cv.put("USER_POP", POP_NEVER);
			break;
		case R.id.cbLike:
			cv.put("USER_POP", POP_WISHED);
			break;
		case R.id.cbTried:
			cv.put("USER_POP", POP_TRIED);
			break;
		default:
			cv.put("USER_POP", POP_NOTHING);
			break;
		}

		QueryHandler update = new QueryHandler(this, this);
		update.startUpdate(0, null, DalririoContract.TBLUserData.buildUri(mPositionId + ""),
				cv, null, null);

		// Choosing tried only shows the rating bar; USER_VOTE is written when the user actually
		// rates. The other choices return the screen to the radio group.
		if (checkedId == R.id.cbTried) {
			mRatVote.setVisibility(View.VISIBLE);
			group.setVisibility(View.GONE);
			mImgChangeMind.setVisibility(View.VISIBLE);
		} else {
			group.setVisibility(View.VISIBLE);
			mImgChangeMind.setVisibility(View.GONE);
			mRatVote.setVisibility(View.GONE);
		}

	}

	// -----------------------------------------------------------------------

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// The locale selects the localized joined row of position and user data.
		String locale = Utils.getLocale();

		CursorLoader loader = null;
		switch (id) {
		case LOADER_GET_CURRENT_POSITION:
			loader = new CursorLoader(this,
					DalririoContract.TBLPositionWithUserDataWithLocale
							.buildUri(locale, mPositionId + ""), null, null,
					null, null);
			break;

		case LOADER_GET_RANDOM_POSITION:
			// The sort order string asks for the rows in random order, limited to one, so each
			// load picks a single arbitrary position.
			loader = new CursorLoader(this,
					DalririoContract.TBLPosition.CONTENT_URI, null, // projection
					null, // selection
					null, // selectionArgs
					"RANDOM() LIMIT 1" // sortOrder
			);
			break;
		default:
			break;
		}
		// An unknown id returns null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// No data
		if (cursor == null) {
			Log.e(TAG, "cursor is null");
			finish();
		}
		// Cursor is empty
		else if (!cursor.moveToFirst()) {
			Log.e(TAG, "cursor is empty");
			finish();
		}
		// We got our cursor.
		else {
			switch (loader.getId()) {
			case LOADER_GET_CURRENT_POSITION:

				if (mCurrentPosition != null) {
					mCurrentPosition.close();
				}
				// The new cursor is kept open for later reads, and the previous one is closed
				// first.
				mCurrentPosition = cursor;
				refresh(cursor);
				break;

			case LOADER_GET_RANDOM_POSITION:
				// Get Position
				mPositionId = cursor.getInt(cursor
						.getColumnIndex("POSID"));
				mMode = MODE_VIEWPOS;
				UserPositionData.addViewToPosition(this, mPositionId);

				/** GET USER DATA **/
				QueryHandler getUserData = new QueryHandler(this, this);
				getUserData.startQuery(TOKEN_GET_USER_DATA, null,
						DalririoContract.TBLUserData.buildUri(mPositionId
								+ ""), null, null, null, null);

				// Only the id was needed, so the random row's cursor is closed at once.
				cursor.close();
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to free
	}

	@Override
	public void onRequestFinished(int token, Cursor cursor) {
		// Results that arrive after finishing only get their cursor closed.
		if (!isFinishing()) {
			switch (token) {
			case TOKEN_GET_USER_DATA:
				// A missing row gets default values, with USER_VIEW already set to 1. The insert
				// completes under TOKEN_CREATE_USER_DATA, which starts the position loader.
				if (cursor == null || !cursor.moveToFirst()) {
					// No user data yet: create it
					ContentValues cv = new ContentValues();
					cv.put("POSITION_ID", mPositionId);
					cv.put("USER_FAV", 0);
					cv.put("USER_POP", POP_NOTHING);
					cv.put("USER_VIEW", 1);
					cv.put("USER_VOTE", 0);

					QueryHandler createUserData = new QueryHandler(this, this);
					createUserData.startInsert(TOKEN_CREATE_USER_DATA, null,
							DalririoContract.TBLUserData.CONTENT_URI, cv);
				} else {
					// Notify loader to load current position.
					if (mFirstStart) {
						getSupportLoaderManager().initLoader(
								LOADER_GET_CURRENT_POSITION, null, this);
						mFirstStart = false;
					} else {
						getSupportLoaderManager().restartLoader(
								LOADER_GET_CURRENT_POSITION, null, this);
					}
					// Close cursor
					cursor.close();
				}
				break;

			case TOKEN_CREATE_USER_DATA:
				// Notify loader
				if (mFirstStart) {
					getSupportLoaderManager().initLoader(
							LOADER_GET_CURRENT_POSITION, null, this);
					mFirstStart = false;
				} else {
					getSupportLoaderManager().restartLoader(
							LOADER_GET_CURRENT_POSITION, null, this);
				}
				break;

			// Completion of a vote, un-vote or favorite update reloads the position row, which
			// re-runs refresh and the menu check.
			case TOKEN_REFRESH_DATA:
				getSupportLoaderManager().restartLoader(
						LOADER_GET_CURRENT_POSITION, null, this);
				break;

			default:
				break;
			}

			// Close cursor
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		else if (cursor != null) cursor.close();
	}
}
