/*
 * Runs the home dashboard: it shows the user's and the community's best and worst rated positions,
 * plus an optional position of the day, and routes button taps, menu items and device shakes to
 * other screens. In onResume, four cursor loaders query the content provider and onLoadFinished
 * fills the stat views. The same method also queues a GetPositionOfDayOperation that reports back
 * through onPositionOfDaySetted, registers for accelerometer events and handles any notification
 * text carried by the launching intent. onPause undoes the sensor registration and onDestroy
 * releases images. The operation queue comes from the application object and is shared with the
 * refresh menu item.
 */
package com.dalririo.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.business.Constants;
import com.dalririo.operations.GetPositionOfDayOperation;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.provider.DalririoContract;
import com.dalririo.push.DalririoNotificationService;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.about.about;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

import java.text.DecimalFormat;
import java.util.Locale;

public class HomeActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
									GetPositionOfDayOperation.GetPositionOfDayListener, SensorEventListener{

	
	/**
	 * Threshold for the squared g-force computed in onSensorChanged, not for its root, so a shake
	 * needs a total acceleration of about 1.38 g (the square root of 1.9).
	 */
	private static final float ACCELEROMETER_SQUAREROOT = 1.9f;
	private static final String TAG = "HomeActivity";
	
	private static final boolean DEBUG_MODE = false;
	private static final boolean mDebugDatabase = false;

	/**
	 * Loader ids only need to be distinct; onCreateLoader and onLoadFinished switch on them to
	 * pick the query and the target view.
	 */
	private static final int LOADER_GET_BEST_POSITION = 2475;
	private static final int LOADER_GET_WORST_POSITION = 7758;
	private static final int LOADER_GET_COM_BEST_POSITION = 3258;
	private static final int LOADER_GET_COM_WORST_POSITION = 4574;
	
	private static final int DIALOG_NOTIFICATION_ID = 5571;
	
	/**
	 * Both columns are read back by name in onLoadFinished: POSITION becomes the view tag used by
	 * onClick, and NAME becomes the shown text.
	 */
	private static final String[] PROJECTION_NAME = new String[] { "POSITION", "NAME" };

	private TextView mDayPositionText ;
	private RelativeLayout mDayPositionLayout;
	private TextView mStatBestPosition;
	private TextView mStatWorstPosition;
	private TextView mStatComBestPosition;
	private TextView mStatComWorstPosition;
	/**
	 * Id of the position of the day now shown, or -1 when none has been shown;
	 * onPositionOfDaySetted compares against it to skip redrawing the same position and to avoid
	 * hiding one already visible.
	 */
	private int mPositionOfDayId = -1;
	private ImageView mDayPositionImage;
	/**
	 * Groups digits for the vote count, e.g. 12345 becomes "12,345" under an English locale; the
	 * separator follows the default locale.
	 */
	private static final DecimalFormat sNumberFormat = new DecimalFormat("#,###,###");
	
	private KTImageLoader imageLoader = KTImageLoader.getInstance();
	private KTOperationQueue mQueue;
	/**
	 * Lets onResume tell the first resume, which creates the loaders, from later ones, which
	 * restart them so the queries run again.
	 */
	private boolean mFirstStart = true;
	
	private SensorManager mSensorManager;
	
	private KTAdsLayout mAdsLayout;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.dashboard);
        
        mQueue = DalririoApplication.getOperationQueue();
        
        mDayPositionText = (TextView)findViewById(R.id.txtDay);
        mDayPositionLayout = (RelativeLayout)findViewById(R.id.PosContainer);
        mDayPositionImage = (ImageView)findViewById(R.id.imgPos1);
        
        mStatBestPosition = (TextView)findViewById(R.id.txtUsrStat1);
        mStatWorstPosition = (TextView)findViewById(R.id.txtUsrStat2);
        mStatComBestPosition = (TextView)findViewById(R.id.txtComStat1);
        mStatComWorstPosition = (TextView)findViewById(R.id.txtComStat2);

        // Will show the day position if it applies.
        mDayPositionLayout.setVisibility(View.GONE);
    	mDayPositionText.setVisibility(View.GONE);
        
        mAdsLayout = (KTAdsLayout) findViewById(R.id.ad);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Keeps the ad at a 320:50 ratio of the screen width, e.g. 480 px wide gives 75 px high
        // and 720 px gives 112 after int truncation.
        int height = (int) ((50.0f * width) / 320);
        mAdsLayout.setMaxHeight(height);
        mAdsLayout.setMaxWidth(width);
        mAdsLayout.setSection(2);
        mAdsLayout.setSubSection(0);
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		((DalririoApplication)getApplication()).getMediaMetrieTracker().addActivityTrack();
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		
		// Synchronize user data.
		UserPositionData.synchronize(getApplicationContext());
		
		((DalririoApplication)getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (mFirstStart){
	    	// initLoader reuses an existing loader with this id, while restartLoader on later
	    	// resumes discards it and re-runs the query, so stats reflect votes made on other
	    	// screens.
	    	getSupportLoaderManager().initLoader(LOADER_GET_BEST_POSITION, null, this);
	    	getSupportLoaderManager().initLoader(LOADER_GET_COM_BEST_POSITION, null, this);
	    	getSupportLoaderManager().initLoader(LOADER_GET_COM_WORST_POSITION, null, this);
	    	getSupportLoaderManager().initLoader(LOADER_GET_WORST_POSITION, null, this);
	    	mFirstStart = false;
	    }else{
	    	getSupportLoaderManager().restartLoader(LOADER_GET_BEST_POSITION, null, this);
	    	getSupportLoaderManager().restartLoader(LOADER_GET_COM_BEST_POSITION, null, this);
	    	getSupportLoaderManager().restartLoader(LOADER_GET_COM_WORST_POSITION, null, this);
	    	getSupportLoaderManager().restartLoader(LOADER_GET_WORST_POSITION, null, this);
	    }
    	
    	// Runs on every resume, so a background changed in the settings screen is applied on
    	// return.
    	Utils.applyBackgroundPref(this, findViewById(R.id.RelativeLayout01));

        findViewById(R.id.btnAllPos).setOnClickListener(this);
        findViewById(R.id.btnFavo).setOnClickListener(this);
        findViewById(R.id.btnDice).setOnClickListener(this);
        findViewById(R.id.btnMyBed).setOnClickListener(this);
        findViewById(R.id.btnStatComm).setOnClickListener(this);
        
    	// Launch the position of day operation.
    	GetPositionOfDayOperation positionOfDayOperation = new GetPositionOfDayOperation(this, this);
    	// Each resume queues a new lookup; onPositionOfDaySetted ignores a result whose id matches
    	// the position already shown.
    	mQueue.addToQueue(positionOfDayOperation);
    	

		// Add the sensor manager.
		Boolean sensorState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sensorState", true);
		if(sensorState){
			mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
			if(mSensorManager!=null){
				mSensorManager.registerListener(this,
	            mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		// Manage notification.
		manageNotification();
		mAdsLayout.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Remove sensor manager.
    	if (mSensorManager!=null)  mSensorManager.unregisterListener(this);
    	
    	mAdsLayout.onPause();
    }
    
    /**
     * Clears the push notification posted under the service's id, then, if the launching intent
     * carries a title or a message, shows the notification dialog unless the notifState preference
     * (default true) is off. The extras are removed even when no dialog is shown.
     */
    private void manageNotification() {
		NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
		nMgr.cancel(DalririoNotificationService.NOTIFICATION_ID);
		
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		
		// If there is a title or message...
		if(title != null || message != null){
			
			// Load preference.
			Boolean state = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifState", true);
			if(state){
				// showDialog builds the dialog through onCreateDialog before returning, so the
				// message is read from the intent before the extras are removed below.
				showDialog(DIALOG_NOTIFICATION_ID);
			}
			// Shown once: a later resume finds no message.
			intent.removeExtra("title");
			intent.removeExtra("message");
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
	    switch(id) {
	      case DIALOG_NOTIFICATION_ID:
	    	String alertMessage = getIntent().getStringExtra("message");
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(alertMessage)
	             .setCancelable(false)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	        });
	        dialog = builder.create();
	        break;
	      default:
	        dialog = super.onCreateDialog(id);
	      break;
	    }
	    return dialog;
	}
    
	@Override
	public void onClick(final View v) {
		
		Intent intent = null;
		// Fixed dashboard buttons map to fixed screens; any other clicked view is treated as a
		// stat or position view whose tag holds an Integer position id.
		switch (v.getId()) {
		case R.id.btnAllPos:
			intent = new Intent(getApplicationContext(), CategoryActivity.class);
			break;
		case R.id.btnDice:
			intent = new Intent(getApplicationContext(), DetailsPositionActivity.class);
			intent.putExtra("extra_mode", DetailsPositionActivity.MODE_RANDOM);
			break;
		case R.id.btnFavo:
			intent = new Intent(getApplicationContext(), PositionListActivity.class);
			intent.putExtra("extra_mode", PositionListActivity.MODE_POSITION_FAV);
			break;
		case R.id.btnStatComm:
			intent = new Intent(getApplicationContext(), StatsActivity.class);
			break;
		case R.id.btnMyBed:
			intent = new Intent(getApplicationContext(), MyBedActivity.class);
			break;
		default:
			

			try {
				// Stat views get an Integer tag in onLoadFinished, so tapping one opens that
				// position in view mode.
				final int pos_id = (Integer) v.getTag();
				intent = new Intent(this, DetailsPositionActivity.class);
				intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
				intent.putExtra("extra_idpos", pos_id);
			} catch (final ClassCastException e) {
				// Views whose tag is not a position id are ignored.
			}

			break;
		}
		
		// intent stays null only when the tag cast failed, so nothing is started in that case.
		if (intent != null)
			startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Clearing before inflating stops items from being added again each time the menu is
		// prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu_without_rnd, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId(); 
		switch (itemId) {
		case R.id.parameters:
			Intent settingsActivity = new Intent(getApplicationContext(),ParameterActivity.class);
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
			// The refresh runs on the shared queue rather than on the UI thread; the activity only
			// enqueues it.
			RefreshDataOperation refreshOperation = new RefreshDataOperation(this, true);
			mQueue.addToQueue(refreshOperation);
			break;
		}
		
		// true is returned for every item, including ids not handled above.
		return true;
	}
	
	private void onSend(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		Intent sender = getIntent();
		// When this activity was itself started by a share intent, its extras are carried over;
		// EXTRA_TEXT and EXTRA_SUBJECT are set afterwards and so replace any copied values.
		if (Intent.ACTION_SEND.equals(sender.getAction())) {
			Bundle extra = sender.getExtras();
			intent.putExtras(extra);
		}

		// The shared text ends with a market search link built from this app's package name.
		String to_send = getString(R.string.shareMainText) + " " + "market://search?q=pname:" + getPackageName();
		intent.putExtra(Intent.EXTRA_TEXT, to_send);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app));

		try {			
			String str = getString(R.string.share);
			
			intent = Intent.createChooser(intent, str + " via :");
			startActivity(intent);

		} catch (ActivityNotFoundException ex) {

			// With no app able to handle the chooser, the exception message is shown instead of
			// letting the activity crash.
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// Stops the shared image loader's work for this screen, which may still be loading the
		// position-of-day image.
		imageLoader.stop();
		
		// Detaches drawables from the whole view tree under the root layout so the destroyed
		// activity's bitmaps can be released.
		Utils.unbindDrawables(findViewById(R.id.RelativeLayout01));
		
		System.gc();
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		final String locale = Utils.getLocale();
		
		switch (id) {
		case LOADER_GET_BEST_POSITION:
			cursorLoader = new CursorLoader(this,
					DalririoContract.TBLUserDataWithLocale.buildUri(locale),
			                                PROJECTION_NAME, "USERDATA.USER_VOTE > 0", null, "USERDATA.USER_VOTE DESC LIMIT 1");
			break;
		case LOADER_GET_COM_BEST_POSITION:
			cursorLoader = new CursorLoader(this,
			                                DalririoContract.TBLPositionWithLocale.buildUri(locale),
			                                PROJECTION_NAME, "POSITION.AVGVOTE > 0", null, "POSITION.AVGVOTE DESC LIMIT 1");
			break;
		case LOADER_GET_WORST_POSITION:
			cursorLoader = new CursorLoader(this,
					DalririoContract.TBLUserDataWithLocale.buildUri(locale),
			                                PROJECTION_NAME, "USERDATA.USER_VOTE > 0", null, "USERDATA.USER_VOTE ASC LIMIT 1");
			break;
		case LOADER_GET_COM_WORST_POSITION:
			cursorLoader = new CursorLoader(this,
			                                DalririoContract.TBLPositionWithLocale.buildUri(locale),
			                                PROJECTION_NAME, "POSITION.AVGVOTE > 0", null, "POSITION.AVGVOTE ASC LIMIT 1");
			break;
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_GET_BEST_POSITION:
			// moveToFirst is false when no position has a vote above 0; the best views then show a
			// placeholder string centered in their parent.
			if(data != null && data.moveToFirst()){
				int posId = data.getInt(data.getColumnIndex("POSITION"));
				String best_name = data.getString(data.getColumnIndex("NAME"));
				if(best_name.length() > 20){
					best_name = best_name.substring(0,17) + "...";
				}
				// Layout params are replaced in both branches because the empty case centers the
				// view; without this a view could stay centered after data arrives.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mStatBestPosition.setLayoutParams(layoutParams);
				mStatBestPosition.setText(best_name);
				mStatBestPosition.setTag(Integer.valueOf(posId));
				mStatBestPosition.setOnClickListener(this);
			}else{
				mStatBestPosition.setText(R.string.kama_tab3_title);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mStatBestPosition.setLayoutParams(layoutParams);
			}
			
			break;
		case LOADER_GET_COM_BEST_POSITION:
			if(data != null && data.moveToFirst()){
				int posId = data.getInt(data.getColumnIndex("POSITION"));
				String best_name = data.getString(data.getColumnIndex("NAME"));
				if(best_name.length() > 20){
					best_name = best_name.substring(0,17) + "...";
				}
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				mStatComBestPosition.setLayoutParams(layoutParams);
				mStatComBestPosition.setText(best_name);
				mStatComBestPosition.setTag(Integer.valueOf(posId));
				mStatComBestPosition.setOnClickListener(this);
			}else{
				mStatComBestPosition.setText(R.string.kama_tab3_title);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mStatComBestPosition.setLayoutParams(layoutParams);
			}
			
			
			break;
		case LOADER_GET_COM_WORST_POSITION:
			if (data != null && data.moveToFirst()) {
				int posId = data.getInt(data.getColumnIndex("POSITION"));
				String worst_name = data.getString(data.getColumnIndex("NAME"));
				if ( worst_name.length() > 20 ) {
					worst_name = worst_name.substring(0, 17) + "...";
				}
				mStatComWorstPosition.setText(worst_name);
				mStatComWorstPosition.setTag(Integer.valueOf(posId));
				mStatComWorstPosition.setOnClickListener(this);
			}else{
				// Worst stats have no placeholder and are simply blanked when nothing has been
				// rated.
				mStatComWorstPosition.setText("");
			}
			break;
		case LOADER_GET_WORST_POSITION:
			if(data != null && data.moveToFirst()){
				int posId = data.getInt(data.getColumnIndex("POSITION"));
				String worst_name = data.getString(data.getColumnIndex("NAME"));
				if(worst_name.length() > 20){
					worst_name = worst_name.substring(0,17) + "...";
				}
				mStatWorstPosition.setText(worst_name);
				mStatWorstPosition.setTag(Integer.valueOf(posId));
				mStatWorstPosition.setOnClickListener(this);
			}else{
				mStatWorstPosition.setText("");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onPositionOfDaySetted(Cursor position) {
		// The result can arrive after the activity began finishing, when its views should no
		// longer be updated.
		if (isFinishing()) return;
		if (position == null) {
			if (mPositionOfDayId == -1) mDayPositionLayout.setVisibility(View.GONE);
		} else {
			if (!position.moveToFirst()) {
				if (mPositionOfDayId == -1) mDayPositionLayout.setVisibility(View.GONE);
			} else {
				// Read the position of the day.
				final int pos_id = position.getInt(position.getColumnIndex("POSID"));
				if (pos_id != mPositionOfDayId) {
					mPositionOfDayId = pos_id;
	
					// Show day position.
					mDayPositionLayout.setVisibility(View.VISIBLE);
					mDayPositionText.setVisibility(View.VISIBLE);
					
					final TextView tPos1 = 	(TextView)		findViewById(R.id.lblPos1);
					final RatingBar rtGlobVote = (RatingBar)findViewById(R.id.rtOverAllVote);
					final TextView lblVotes = 	 (TextView)	findViewById(R.id.lblVote);
		
					final String pos_name = position.getString(position.getColumnIndex("NAME"));
					final String pos_tag = position.getString(position.getColumnIndex("DEFNAME"));
					final int pos_nbPoll = position.getInt(position.getColumnIndex("NBVOTES"));
					final int pos_avgNote = position.getInt(position.getColumnIndex("AVGVOTE"));
					
					// All columns have been copied to locals, so the cursor is closed before the
					// slower image work; the isClosed check at the end closes it on paths that
					// skip this.
					position.close();
					// Finds the url of the image and loads it.
					if(Constants.checker!=null){
						// The lookup key is the DEFNAME value without its "pos_" prefix, and -1
						// means no image set holds it. For example, a tag "pos_12" looks up "12"
						// and, when found, loads a URL ending in "/imgpos_12.png".
						Integer index = Constants.checker.findImage( pos_tag.replace("pos_", "") );
						if(index!=-1){
							if(Constants.checker.currentImages!=null){
								String url = Constants.checker.currentImages.get(index).getUrl() + "/img" + pos_tag + ".png";
								// The app icon is shown while the image loads, and the result is
								// cached on disk and in memory so later resumes reuse it.
								final KTDisplayImageOption options = new KTDisplayImageOption.Builder()
								.showStubImage(R.drawable.icon)
								.cacheOnDisc()
								.cacheInMemory()
								.build();
								
								imageLoader.displayImage(url, mDayPositionImage, options);
							}
						}
					}
					
					// The listener captures pos_id, so a tap opens the position read in this
					// callback even if mPositionOfDayId later changes.
					mDayPositionLayout.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(final View v) {
							final Intent intent = new Intent(
									getApplicationContext(),
									DetailsPositionActivity.class);
							intent.putExtra("extra_idpos", pos_id);
							intent.putExtra("extra_mode", DetailsPositionActivity.MODE_VIEWPOS);
							startActivity(intent);
						}
					});
		
					lblVotes.setText(sNumberFormat.format(pos_nbPoll) + " Vote(s)");
					// The average is read as an int, so the rating bar shows whole steps only.
					rtGlobVote.setRating(pos_avgNote);
		
					Locale l = Locale.getDefault();
					// Any language code containing "de" gets a smaller name size.
					if (l.getLanguage().contains("de")) {
						tPos1.setTextSize(15f);
					}
		
					tPos1.setText(pos_name);
				}
			}
			if (!position.isClosed()) position.close();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			final float x = event.values[0];
	        final float y = event.values[1];
	        final float z = event.values[2];
	        float gX = x / SensorManager.GRAVITY_EARTH;
	        float gY = y / SensorManager.GRAVITY_EARTH;
	        float gZ = z / SensorManager.GRAVITY_EARTH;

	        // Squared g-force, close to 1 when there is no movement.
	        final float gForce = gX * gX + gY * gY + gZ * gZ;
	        
	        // The first accelerometer event at or above the threshold starts DetailsPositionActivity
	        // with extra_mode 1, the same as the dice button.
	        if(gForce >= ACCELEROMETER_SQUAREROOT){
	        	final Intent intent = new Intent(getApplicationContext(), DetailsPositionActivity.class);
	    		intent.putExtra("extra_mode", DetailsPositionActivity.MODE_RANDOM);
	    		startActivity(intent);
	    		// One shake opens one position; onResume listens again.
	    		mSensorManager.unregisterListener(this);
	        }
			
			
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
