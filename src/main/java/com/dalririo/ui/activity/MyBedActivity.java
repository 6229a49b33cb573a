/*
 * Shows a dashboard of the user's own ratings and position counters next to community-wide
 * figures, each filled by its own cursor query. onResume starts or restarts eleven loaders.
 * onCreateLoader maps each loader id to a content-provider query, and onLoadFinished maps the same
 * id to the views it fills, so every id must appear in both switches. Position labels filled from
 * a result carry the position id as a view tag and this activity as click listener, which onClick
 * turns into a details screen. The options menu and the three counter buttons open other
 * activities or queue a data refresh, and onStop calls UserPositionData.synchronize.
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
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.about.about;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

import java.text.DecimalFormat;

/**
 * Affiche l'écran "My Bed" : les statistiques de l'utilisateur (notes, positions essayées, souhaitées,
 * non vues, niveau d'expérience) et celles de la communauté (note moyenne, meilleure et pire position,
 * position la plus vue).
 * 
 * Les données sont chargées via des Loader, relancés à chaque retour sur l'activité.
 * Un menu permet de choisir parmi toutes les actions proposées.
 * <li>Paramètre de l'application
 * <li>Afficher la page About
 * <li>Partager l'application
 * <li>Rafraîchir les données
 * <li>Afficher une position au hasard
 */
public class MyBedActivity extends FragmentActivity 
							implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	// -- TAG réservé à l'activité -- //
	private static final String TAG = "MyBedActivity";
	private static final boolean DEBUG_MODE = false;

	// -- Numéro de loader -- //		
	private static final int LOADER_GET_NOTE_AVG 		= 5785;
	/**
	 * All eleven loader ids are distinct. An id only has to be unique within this activity's
	 * LoaderManager, and it must have a matching case in both onCreateLoader and onLoadFinished.
	 */
	private static final int LOADER_GET_NOTE_BEST 		= 5721;
	private static final int LOADER_GET_NOTE_WORST	 	= 5757;


	private static final int LOADER_GET_NOTE_AVG_COM 	= 7857;
	private static final int LOADER_GET_NOTE_BEST_COM 	= 7841;
	private static final int LOADER_GET_NOTE_WORST_COM 	= 5147;

	private static final int LOADER_GET_POSITION_MORE_VIEW = 1475;

	private static final int LOADER_GET_USR_POSITION_NOT_SEEN 	= 8547;
	private static final int LOADER_GET_USR_POSITION_TRIED 	= 7415;
	private static final int LOADER_GET_USR_POSITION_WISHED 	= 6851;
	private static final int LOADER_GET_USR_XP 			= 5710;

	/**
	 * Alias given to the aggregate column in the AVG projections, so onLoadFinished can find it by
	 * name with getColumnIndex. COLUMN_NUMBER_POSITION plays the same role for the COUNT
	 * projections.
	 */
	private static final String COLUMN_RESULT 			= "result";
	private static final String COLUMN_NUMBER_POSITION 	= "nbPosition";

	// -- Autres -- //
	private KTOperationQueue mQueue;
	/**
	 * Scratch buffer shared by onCreateLoader for selection strings and by onLoadFinished for the
	 * most-viewed label. Each use resets its length to zero first, and both run on the main
	 * thread.
	 */
	private StringBuilder sb = new StringBuilder();
	/**
	 * True until the first onResume has created the loaders with initLoader, after which resumes
	 * restart them instead. A new instance of the activity starts at true again.
	 */
	private boolean mFirstStart = true;
	/**
	 * Groups view counts by thousands, e.g. 1234567 becomes 1,234,567, using the grouping
	 * separator of the default locale.
	 */
	private DecimalFormat nf = new DecimalFormat("#,###,###");

	// -- Barre de classement Communauté -- //
	private RatingBar mRatComAvgNote;
	private TextView mPosComWorstNote;
	private RatingBar mRatComWorstNote;
	private TextView mPosComBestNote;
	private RatingBar mRatComBestNote;
	private TextView mPosComMoreView;

	// -- Données utilisateur -- //
	private RatingBar mRatUsrAvgNote;
	private TextView mPosUsrWorstNote;
	private RatingBar mRatUsrWorstNote;
	private TextView mPosUsrBestNote;
	private RatingBar mRatUsrBestNote;

	// -- Class XP utilisateur -- //
	private ImageView mImgXp;
	/**
	 * Whole not-seen row, which is removed from the layout when no position is left unseen.
	 */
	private RelativeLayout mRLNotSeen;
	private TextView mTextXpRank;

	// -- Bouton de la partie statistiques -- //
	private TextView mNbPosTried;
	private TextView mNbPosWished;
	private TextView mNbPosUnknown;

	// -- Publicité -- //
	private KTAdsLayout mAdsLayout;


	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mybed);

		
		// -- Initialisation de la queue -- //
		mQueue = DalririoApplication.getOperationQueue();

		// -- Gestion des button -- //
		findViewById(R.id.btn_tried).setOnClickListener(this);
		findViewById(R.id.btn_wished).setOnClickListener(this);
		findViewById(R.id.btn_not_seen).setOnClickListener(this);

		// -- Statistiques Utilisateurs -- //
		mImgXp 		= (ImageView) 		findViewById(R.id.imgUsr);		
		mRLNotSeen 	= (RelativeLayout) 	findViewById(R.id.RLNotSeen);
		mTextXpRank = (TextView) 		findViewById(R.id.txtUser);

		// -- On instancie les Textview et les barres de la communauté -- //
		mRatComAvgNote 		= (RatingBar) 	findViewById(R.id.ratGlobAvg);

		// -- On instancie les Textview et les barres de l'utilisateur -- //
		mRatUsrAvgNote 		= (RatingBar)	findViewById(R.id.ratNoteAvg);

		// -- Les positions les mieux et moins notée de l'utilisateur -- //
		mRatComWorstNote 	= (RatingBar)	findViewById(R.id.ratGlobWrst);
		mRatUsrWorstNote 	= (RatingBar) 	findViewById(R.id.ratWrstNote);
		mRatComBestNote 	= (RatingBar) 	findViewById(R.id.ratGlobBest);
		mRatUsrBestNote 	= (RatingBar) 	findViewById(R.id.ratBestNote);

		// -- Les positions les mieux et moins notée -- //
		mPosComWorstNote 	= (TextView)	findViewById(R.id.posGlobWrst);
		mPosUsrWorstNote 	= (TextView)	findViewById(R.id.posWrstNote);
		mPosComBestNote 	= (TextView)	findViewById(R.id.posGlobBest);
		mPosUsrBestNote 	= (TextView)	findViewById(R.id.posBestNote);

		// -- Position la plus vue -- //
		mPosComMoreView 	= (TextView)	findViewById(R.id.posSeenMost);

		// -- Les statistiques pour les butons -- //
		mNbPosTried = (TextView) findViewById(R.id.nbPosTried);
		mNbPosWished = (TextView) findViewById(R.id.nbPosWished);
		mNbPosUnknown = (TextView)  findViewById(R.id.nbPosUnknown);

		mAdsLayout = (KTAdsLayout) findViewById(R.id.ad);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// Keeps a 320 by 50 proportion for the ad box. A 480 pixel wide screen gives (50*480)/320
		// = 75 pixels high, and the float result is truncated to int.
		int height = (int) ((50.0f*width)/320);
		mAdsLayout.setMaxHeight(height);
		mAdsLayout.setMaxWidth(width);
		mAdsLayout.setSection(7);
		mAdsLayout.setSubSection(0);
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStart() 
	{
		// Balanced with onStop: the activity track added here after super.onStart is deleted
		// there, once per start/stop cycle.
		super.onStart();
			
		((DalririoApplication)getApplication()).getMediaMetrieTracker().addActivityTrack();
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The background preference is applied on every resume, not only at creation, so a
		// preference changed while another screen was in front shows on return.
		Utils.applyBackgroundPref(this, findViewById(R.id.scrollParent));
		

		LoaderManager lm = getSupportLoaderManager();
		if(lm!=null)
		{
			// On the first pass initLoader creates each loader. Calling it again would hand back
			// the loader's existing cursor without querying, so later resumes use restartLoader,
			// which runs each query anew.
			if (mFirstStart)
			{
				lm.initLoader(LOADER_GET_NOTE_AVG, null, this);
				lm.initLoader(LOADER_GET_NOTE_AVG_COM, null, this);

				lm.initLoader(LOADER_GET_NOTE_BEST, null, this);
				lm.initLoader(LOADER_GET_NOTE_BEST_COM, null, this);
				lm.initLoader(LOADER_GET_NOTE_WORST, null, this);
				lm.initLoader(LOADER_GET_NOTE_WORST_COM, null, this);

				lm.initLoader(LOADER_GET_POSITION_MORE_VIEW, null, this);
				
				lm.initLoader(LOADER_GET_USR_POSITION_NOT_SEEN, null, this);

				lm.initLoader(LOADER_GET_USR_POSITION_TRIED, null, this);
				lm.initLoader(LOADER_GET_USR_POSITION_WISHED, null, this);
				lm.initLoader(LOADER_GET_USR_XP, null, this);

				mFirstStart = false;
			}

			else
			{
				lm.restartLoader(LOADER_GET_NOTE_AVG, null, this);
				lm.restartLoader(LOADER_GET_NOTE_AVG_COM, null, this);

				lm.restartLoader(LOADER_GET_NOTE_BEST, null, this);
				lm.restartLoader(LOADER_GET_NOTE_BEST_COM, null, this);
				lm.restartLoader(LOADER_GET_NOTE_WORST, null, this);
				lm.restartLoader(LOADER_GET_NOTE_WORST_COM, null, this);

				lm.restartLoader(LOADER_GET_POSITION_MORE_VIEW, null, this);

				lm.restartLoader(LOADER_GET_USR_POSITION_NOT_SEEN, null, this);
				lm.restartLoader(LOADER_GET_USR_POSITION_TRIED, null, this);
				lm.restartLoader(LOADER_GET_USR_POSITION_WISHED, null, this);
				lm.restartLoader(LOADER_GET_USR_XP, null, this);
			}
		}
		
		// On relance les pubs.
		mAdsLayout.onResume();
	}
	

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Paired with mAdsLayout.onResume in onResume, so the ad view follows the activity's
		// foreground state.
		mAdsLayout.onPause();
	}
		

	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Runs on every stop, including when another screen of the app comes to the front.
		UserPositionData.synchronize(getApplicationContext());
		
		((DalririoApplication)getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}


	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		// Releases the drawables under the scroll root once the activity is destroyed. System.gc
		// afterwards is only a request to the VM.
		Utils.unbindDrawables(findViewById(R.id.scrollParent));
		System.gc();
	}


	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Drop all previous entries in the Menu and inflate from the XML
		menu.clear();
		// Clearing first stops each re-inflation on menu preparation from stacking duplicate
		// items. Returning true lets the menu show.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}


	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{

		case R.id.parameters:
			// Launch parameters activity using an Intent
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
			// The refresh goes through the application-wide operation queue fetched in onCreate
			// rather than running inside this callback.
			RefreshDataOperation ope = new RefreshDataOperation(this, true);
			mQueue.addToQueue(ope);
			break;
			
		case R.id.random:
			Intent intent = new Intent(getApplicationContext(), DetailsPositionActivity.class);
			// Only the mode is sent, with no position id, so the details screen chooses the
			// position itself.
			intent.putExtra("extra_mode", DetailsPositionActivity.MODE_RANDOM);
			startActivity(intent);
			break;

		}
		// Every item id, handled or not, is reported as consumed.
		return true;
	}


	private void onSend()
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		Intent originalIntent = getIntent();
		// When this activity was itself started by a share intent, its extras are copied onto the
		// outgoing one. The text and subject put below then overwrite those two keys.
		if(Intent.ACTION_SEND.equals(originalIntent.getAction()))
		{
			intent.putExtras(originalIntent.getExtras());
		}

		// The message is the localized share text, a space, then a market search URI built from
		// this app's package name.
		String to_send = getString(R.string.shareMainText) + " " + "market://search?q=pname:" + getPackageName();

		intent.putExtra(android.content.Intent.EXTRA_TEXT, to_send);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app));
		try
		{
			String title = getString(R.string.share);

			// The chooser lets the user pick the target app. If no activity can take the intent,
			// the exception message is shown in a long toast instead.
			intent = Intent.createChooser(intent, title + " via :");

			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Gestion du click sur les divers boutons.
	 * 
	 * @param v Vue cliquée
	 */
	@Override
	public void onClick(View v) 
	{
		// Used only by the default branch, since the three counter buttons build their own
		// intents.
		Intent intent;

		switch (v.getId()) 
		{

		case R.id.btn_tried:
			Intent intentTry = new Intent(getApplicationContext(), PositionListActivity.class);
			intentTry.putExtra("extra_mode", PositionListActivity.MODE_POSITION_TRY);
			startActivity(intentTry);
			break;


		case R.id.btn_wished:
			Intent intentLike = new Intent(getApplicationContext(), PositionListActivity.class);
			intentLike.putExtra("extra_mode", PositionListActivity.MODE_POSITION_LIKE);
			startActivity(intentLike);
			break;


		case R.id.btn_not_seen:			
			Intent intentNotView = new Intent(getApplicationContext(), PositionListActivity.class);
			intentNotView.putExtra("extra_mode", PositionListActivity.MODE_POSITION_NOT_VIEW);

			startActivity(intentNotView);
			break;

		// Any other click comes from a position label wired in onLoadFinished, whose tag holds the
		// position id as an Integer.
		default:

			try
			{
				int posId = (Integer)v.getTag();
				intent = new Intent(this, DetailsPositionActivity.class);
				intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
				intent.putExtra("extra_idpos", posId);
				startActivity(intent);

			} catch (ClassCastException ex)
			{
				// Le tag de la vue n'est pas un identifiant de position
			}
			break;	
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// Stays null for an id not listed in the switch, and that null is what gets returned.
		CursorLoader loader = null;
		String[] proj;

		// The locale goes into each WithLocale URI, and those are the queries whose rows
		// onLoadFinished reads NAME from.
		String locale = Utils.getLocale();

		sb.setLength(0);

		switch(id)
		{
		case LOADER_GET_NOTE_BEST:
			// Rows with USER_VOTE 0 or less are excluded, so only votes the user actually gave can
			// be picked.
			sb.append("USER_VOTE").append(" > 0");

			// LIMIT 1 is carried in the sort-order argument, so the ordered query asks for its top
			// row only.
			loader = new CursorLoader(this,
					DalririoContract.TBLUserDataWithLocale.buildUri(locale),
					null,
					sb.toString(),
					null,
					"USERDATA.USER_VOTE DESC LIMIT 1");			

			break;


		case LOADER_GET_USR_XP:
			// Fetches every user data row with all columns, so onLoadFinished can scan USER_POP
			// itself instead of counting in SQL.
			loader = new CursorLoader(this,
					DalririoContract.TBLUserData.CONTENT_URI,
					null,
					null, 
					null, 
					null);
			break;



		case LOADER_GET_NOTE_WORST:
			// The vote filter matters most here, because without it an ascending sort would pick a
			// row with vote 0.
			sb.append("USER_VOTE").append(" > 0");

			loader = new CursorLoader(this,
					DalririoContract.TBLUserDataWithLocale.buildUri(locale),
					null,
					sb.toString(),
					null,
					"USERDATA.USER_VOTE ASC LIMIT 1");			
			break;


		case LOADER_GET_NOTE_AVG:
			// Averages only rated rows, e.g. votes 4, 2 and 0 give 3 because the 0 row is filtered
			// out. The > 0 check in onLoadFinished decides whether the bar is shown.
			proj = new String[] { "AVG(`USER_VOTE`) AS " + COLUMN_RESULT };
			loader = new CursorLoader(this, 
					DalririoContract.TBLUserData.CONTENT_URI, 
					proj, 
					"USER_VOTE > 0", 
					null, 
					null); 
			break;


		case LOADER_GET_NOTE_BEST_COM:
			// No selection is used here, because descending order already puts the best community
			// average first.
			loader = new CursorLoader(this,
					DalririoContract.TBLPositionWithLocale.buildUri(locale),
					null,
					null,
					null,
					"POSITION.AVGVOTE DESC LIMIT 1");			
			break;



		case LOADER_GET_POSITION_MORE_VIEW:
			loader = new CursorLoader(this,
					DalririoContract.TBLPositionWithLocale.buildUri(locale),
					null,
					null,
					null,
					"POSITION.NBVIEWS DESC LIMIT 1");			
			break;



		case LOADER_GET_USR_POSITION_NOT_SEEN:
			
			// A COUNT with no grouping returns exactly one row, even when it is zero, so
			// onLoadFinished always gets a row to read.
			proj = new String[] { "Count(_id) AS " + COLUMN_NUMBER_POSITION };
			loader = new CursorLoader(this, 
					DalririoContract.TBLPosition.CONTENT_URI_NOT_SEEN, 
					proj, 
					null, 
					null, 
					null); 
			break;
			
			
		case LOADER_GET_USR_POSITION_TRIED:
			proj = new String[] { "COUNT(POSITION_ID) AS " + COLUMN_NUMBER_POSITION };
			// The selection becomes the column, " = ", then the value of POP_TRIED, so only tried
			// rows are counted.
			sb.append("USER_POP").append(" = ").append(DetailsPositionActivity.POP_TRIED);
			loader = new CursorLoader(this, 
					DalririoContract.TBLUserData.CONTENT_URI, 
					proj, 
					sb.toString(), 
					null, 
					null); 
			break;


		case LOADER_GET_USR_POSITION_WISHED:

			proj = new String[] { "COUNT(POSITION_ID) AS " + COLUMN_NUMBER_POSITION };
			sb.append("USER_POP").append(" = ").append(DetailsPositionActivity.POP_WISHED);
			loader = new CursorLoader(this, 
					DalririoContract.TBLUserData.CONTENT_URI, 
					proj, 
					sb.toString(), 
					null, 
					null); 

			break;



		case LOADER_GET_NOTE_AVG_COM:
			// No selection here, so positions whose AVGVOTE is 0 enter this mean, unlike in the
			// user average.
			proj = new String[] { "AVG(`AVGVOTE`) AS " + COLUMN_RESULT };
			loader = new CursorLoader(this, 
					DalririoContract.TBLPosition.CONTENT_URI, 
					proj, 
					null, 
					null,
					null); 
			break;



		case LOADER_GET_NOTE_WORST_COM:
			loader = new CursorLoader(this,
					DalririoContract.TBLPositionWithLocale.buildUri(locale),
					null,
					"POSITION.AVGVOTE > 0",
					null,
					"POSITION.AVGVOTE ASC LIMIT 1");			
			break;

		}
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		if (cursor != null)
		{
			// Every loader except XP needs a first row to read. The XP case also runs on an empty
			// cursor, and for a non-empty one moveToFirst has already placed it on the row its
			// scan starts from.
			if (cursor.moveToFirst() || loader.getId() == LOADER_GET_USR_XP)
			{
				// While the activity is finishing, the result is dropped and no view is touched.
				if (isFinishing())
				{
					cursor.close();
				}

				else
				{
					switch(loader.getId())
					{
	
						case LOADER_GET_NOTE_BEST:
							float mvNote = cursor.getFloat(cursor.getColumnIndex("USER_VOTE"));
	
							// Each note block fills and shows its views only for a positive value.
							// Otherwise the views stay as the layout or an earlier load left them.
							if (mvNote > 0)
							{
								String mvPositionName = cursor.getString(cursor.getColumnIndex("NAME"));
								int idBestNote = cursor.getInt(cursor.getColumnIndex("POSITION_ID"));
	
								mRatUsrBestNote.setRating(mvNote);
								mRatUsrBestNote.setVisibility(View.VISIBLE);
	
								mPosUsrBestNote.setText(mvPositionName);
								// The tag is autoboxed to Integer, which is exactly what onClick's
								// default branch casts back to open this position.
								mPosUsrBestNote.setTag(idBestNote);
								mPosUsrBestNote.setOnClickListener(this);
							}	
	
							break;
	
	
	
						case LOADER_GET_NOTE_WORST:
							float moNote = cursor.getFloat(cursor.getColumnIndex("USER_VOTE"));
	
							if (moNote > 0)
							{
								String moPositionName = cursor.getString(cursor.getColumnIndex("NAME"));
								int idWorstNote = cursor.getInt(cursor.getColumnIndex("POSITION_ID"));
	
								mRatUsrWorstNote.setRating(moNote);
								mRatUsrWorstNote.setVisibility(View.VISIBLE);
	
								mPosUsrWorstNote.setText(moPositionName);
								mPosUsrWorstNote.setTag(idWorstNote);
								mPosUsrWorstNote.setOnClickListener(this);
							}	
							break;
	
	
	
						case LOADER_GET_NOTE_AVG:
							float avgNote = cursor.getFloat(cursor.getColumnIndex(COLUMN_RESULT));

							if (avgNote > 0)
							{
								mRatUsrAvgNote.setRating(avgNote);			
								mRatUsrAvgNote.setVisibility(View.VISIBLE);			
							}
							break;
	
	
						
						// The experience level counts every user data row whose USER_POP is 1, the
						// same value the tried counter filters on. A count of 0 gives the first
						// level, 1 to 5 the second, 6 to 10 the third, 11 to 20 the fourth, and 21
						// or more the fifth. An empty USERDATA comes here too and counts 0.
						case LOADER_GET_USR_XP:
							// Nombre de positions essayées par l'utilisateur
							int nbTried = 0; 
							
							while (!cursor.isAfterLast())
							{
								int pop = cursor.getInt(cursor.getColumnIndex("USER_POP"));
								
								if (pop==DetailsPositionActivity.POP_TRIED)
								{
									nbTried++;
								}
								cursor.moveToNext();
							}
							
							if (nbTried<=0)
							{
								mImgXp.setImageResource(R.drawable.montlit_1);
								mTextXpRank.setText(R.string.newbie);
							}
							
							else if (nbTried<=5)
							{
								mImgXp.setImageResource(R.drawable.montlit_2);
								mTextXpRank.setText(R.string.training);
							}
							else if (nbTried<=10)
							{
								mImgXp.setImageResource(R.drawable.montlit_3);
								mTextXpRank.setText(R.string.Experienced);
							}
							else if (nbTried<=20)
							{
								mImgXp.setImageResource(R.drawable.montlit_4);
								mTextXpRank.setText(R.string.Expert);
							}
							else
							{
								mImgXp.setImageResource(R.drawable.montlit_5);
								mTextXpRank.setText(R.string.SexGod);
							}

							break;
	
	
						case LOADER_GET_USR_POSITION_NOT_SEEN:
							int nbPosUnknown = cursor.getInt(cursor.getColumnIndex(COLUMN_NUMBER_POSITION));
							
							// Zero unseen positions removes the whole row, and GONE also frees its
							// space. Any other count only updates the text.
							if (nbPosUnknown==0)
							{
								mRLNotSeen.setVisibility(View.GONE);	
							}
	
							else
							{
								mNbPosUnknown.setText(String.valueOf(nbPosUnknown));		
							}
							
							break;
	

	
						case LOADER_GET_USR_POSITION_TRIED:
							// Because COUNT yields a row even when nothing matches, the counter
							// shows 0 instead of keeping its old text.
							int nbPosTried = cursor.getInt(cursor.getColumnIndex(COLUMN_NUMBER_POSITION));

							mNbPosTried.setText(String.valueOf(nbPosTried));
							break;
	
						case LOADER_GET_USR_POSITION_WISHED:
							int nbPosWished = cursor.getInt(cursor.getColumnIndex(COLUMN_NUMBER_POSITION));

							mNbPosWished.setText(String.valueOf(nbPosWished));
							
							break;
	
							
						case LOADER_GET_NOTE_AVG_COM:
							float mvComNote = cursor.getFloat(cursor.getColumnIndex(COLUMN_RESULT));
							
							if (mvComNote > 0)
							{
								mRatComAvgNote.setRating(mvComNote);		
								mRatComAvgNote.setVisibility(View.VISIBLE);			
							}
							
							break;
	
							
						case LOADER_GET_POSITION_MORE_VIEW:
							// Community rows carry the position id in POSID, while user rows use
							// POSITION_ID.
							int nbViews		= cursor.getInt(cursor.getColumnIndex("NBVIEWS"));
	
									
							if (nbViews > 0)
							{
								String positionSeenMost = cursor.getString(cursor.getColumnIndex("NAME"));
								int idPositionSeenMost = cursor.getInt(cursor.getColumnIndex("POSID"));

								
								// Reset again because onCreateLoader last left a selection in the
								// shared builder. For example, a name N with 12345 views gives "N
								// (12,345)".
								sb.setLength(0);
								sb.append(positionSeenMost).append(" (").append(nf.format(nbViews)).append(")");
								
								mPosComMoreView.setText(sb.toString());					
								mPosComMoreView.setTag(idPositionSeenMost);
								mPosComMoreView.setOnClickListener(this);
							}
							break;
	
												
						case LOADER_GET_NOTE_BEST_COM:
							// The best and worst community labels are wired for clicks the same
							// way as the user labels, through the tag and onClick.
							float mvComNoteBest = cursor.getFloat(cursor.getColumnIndex("AVGVOTE"));
	
							if (mvComNoteBest > 0)
							{
								String mvPositionComNameBest = cursor.getString(cursor.getColumnIndex("NAME"));
								int idBestCommNote = cursor.getInt(cursor.getColumnIndex("POSID"));
	
	
								mRatComBestNote.setRating(mvComNoteBest);
								mRatComBestNote.setVisibility(View.VISIBLE);
								
								mPosComBestNote.setText(mvPositionComNameBest);
								mPosComBestNote.setTag(idBestCommNote);
								mPosComBestNote.setOnClickListener(this);
							}
							
							
							break;
	
	
								
						case LOADER_GET_NOTE_WORST_COM:
							float moComNote = cursor.getFloat(cursor.getColumnIndex("AVGVOTE"));
							
							if (moComNote > 0)
							{
								String moPositionComName = cursor.getString(cursor.getColumnIndex("NAME"));
								int idWorstCommNote = cursor.getInt(cursor.getColumnIndex("POSID"));
								
								mRatComWorstNote.setRating(moComNote);
								mRatComWorstNote.setVisibility(View.VISIBLE);
								
								mPosComWorstNote.setText(moPositionComName);
								mPosComWorstNote.setTag(idWorstCommNote);
								mPosComWorstNote.setOnClickListener(this);
							}
							break;
	
					}
				}
			}
		}
	}



	/**
	 * Nothing to release: this activity keeps no reference to any cursor, and the views keep the
	 * last values shown.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{

	}
}
