/*
 * A splash screen that starts the startup work and an interstitial ad together, then opens the
 * home screen only once both are done. onCreate queues the database, dump, locale, refresh and
 * constants operations on the shared queue. The constants operation reports back through
 * onConstantCreated and the ad helper through onAdFinishDisplayed. Each callback sets its flag and
 * calls checkIfStartHomeActivity, which launches HomeActivity once both flags are set and then
 * finishes.
 */
package com.dalririo.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.RelativeLayout;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.operations.CreateConstantsOperation;
import com.dalririo.operations.DumpDatabaseOperation;
import com.dalririo.operations.GetDataBaseOperation;
import com.dalririo.operations.GetLocaleNameOperation;
import com.dalririo.operations.RefreshDataOperation;
import com.dalririo.utils.UserPositionData;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.adsmanager.KTAdsLayoutInterstitialHelper;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;

public class SplashScreenActivity extends Activity implements
		KTAdsLayoutInterstitialHelper.KTAdsLayoutInterstitialHelperListener,
		CreateConstantsOperation.CreateConstantsListener {

	private static final String TAG = SplashScreenActivity.class.getSimpleName();
	private static final boolean DEBUG_MODE = false;
	private static final String BUGREPORTER_ADDR = "http://bugreport.example/server.php";

	KTAdsLayoutInterstitialHelper adsInterstitial;
	KTAdsLayout adsLayout;

	private KTOperationQueue mQueue;
	private boolean mHomeStarted = false;
	private boolean mOpFinished = false;
	private boolean mAdsShowEnd = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// Notifications
		final Boolean notifstate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifState", true);

		if (notifstate) {
			startService(new android.content.Intent("com.dalririo.push.REGISTER"));
			Log.d(TAG, "register action");
		}

		// A limit of one makes the queued operations run one at a time; it is set through a static
		// method, so it is not scoped to this activity.
		KTOperationQueue.setMaxParallelOperationNumber(1);
		mQueue = DalririoApplication.getOperationQueue();

		// OPERATION TO be done after splash screen
		GetDataBaseOperation getDatabase = new GetDataBaseOperation(this);
		GetLocaleNameOperation opGetLocal = new GetLocaleNameOperation(this);
		CreateConstantsOperation createConstants = new CreateConstantsOperation(this, this);
		DumpDatabaseOperation opDumpDatabase = new DumpDatabaseOperation(this);
		RefreshDataOperation opRefreshData = new RefreshDataOperation(this, false);
		// Three operations get priority 10, while the refresh and constants operations keep their
		// default priority.
		getDatabase.priority = 10;
		opDumpDatabase.priority = 10;
		opGetLocal.priority = 10;

		mQueue.addToQueue(getDatabase);
		mQueue.addToQueue(opDumpDatabase);
		mQueue.addToQueue(opGetLocal);
		mQueue.addToQueue(opRefreshData);
		mQueue.addToQueue(createConstants);

		RelativeLayout ll = (RelativeLayout) findViewById(R.id.Splash);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Any look preference containing "Blue" picks the blue splash image; an unset or other
		// preference falls back to the purple one.
		String check = settings.getString("lookPref", "");
		if (check.contains("Blue")) {
			ll.setBackgroundResource(R.drawable.splashscreen);
		} else {
			ll.setBackgroundResource(R.drawable.splashscreen_purple);
		}

		adsLayout = (KTAdsLayout) findViewById(R.id.adsplash);
		adsLayout.setSection(1);
		adsLayout.setSubSection(0);

		// This activity serves as both the helper's context and its listener for the ready and
		// finished callbacks.
		adsInterstitial = new KTAdsLayoutInterstitialHelper(adsLayout, this /* context */, 5000L, this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		((DalririoApplication) getApplication()).getMediaMetrieTracker().addActivityTrack();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adsInterstitial.onResume();
		adsLayout.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adsLayout.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		UserPositionData.synchronize(getApplicationContext());
		((DalririoApplication) getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}

	@Override
	public void onInterstitialAdReady(KTAdsLayoutInterstitialHelper interstitial) {
		// The ad is shown as soon as it is ready.
		interstitial.displayInterstitialWhenReady();
	}

	@Override
	public void onAdFinishDisplayed(KTAdsLayoutInterstitialHelper interstitial) {
		mAdsShowEnd = true;
		checkIfStartHomeActivity();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.unbindDrawables(findViewById(R.id.Splash));
		System.gc();
	}

	private void checkIfStartHomeActivity() {
		// Both the startup operations and the ad must be finished, and mHomeStarted keeps a late
		// or repeated callback from opening HomeActivity twice.
		if (mOpFinished && mAdsShowEnd && !mHomeStarted) {
			mHomeStarted = true;
			Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(intent);
			// The splash is finished so that going back from the home screen does not return to
			// it.
			finish();
		}
	}

	@Override
	public void onConstantCreated() {
		mOpFinished = true;
		checkIfStartHomeActivity();
	}

}
