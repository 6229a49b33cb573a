package com.cyvivik.feedget.stats;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.cyvivik.feedget.KTIComponentInfos;
import com.cyvivik.feedget.utility.KTNetworkUtils;
import com.cyvivik.feedget.utility.KTString;

import java.util.GregorianCalendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that stores analytics events in a local store and hands them to a dispatcher in
 * batches. The start overloads switch Feedget, Xiti and MediaMetrie output on independently. The
 * flags are static and never cleared, so each output stays on for the rest of the process once
 * enabled.
 */
public class KTStatTracker implements KTIComponentInfos {

    private static final String TAG = "KTStatTracker";

    private static KTStatTracker mStatTracker;

    private static boolean mDebugMode = false;

    private static final String COMPONENT_VERSION = "2.2";

    private static final int DEVICE_ID = 3;

    private static final String PLATEFORM_NAME = "android";

    private static final int DISPATCH_PERIOD = 15;

    private static final ExecutorService mExecService = Executors.newFixedThreadPool(1);

    private Context mContext;

    private ConnectivityManager mConnectivityManager;

    private KTStatEventStore mEventStore;

    private KTDispatcher mDispatcher;

    private Handler mHandler;

    private int mDispatchPeriod;

    private boolean mPowerSaveMode;

    private boolean mDispatcherIsBusy;

    private static boolean mFeedgetAnalyticsEnabled = false;

    private static boolean mXitiEnabled = false;

    private static boolean mMediaMetrieEnabled = false;

    private KTStatTracker() {

    }

    public static KTStatTracker getInstance() {

        if (mStatTracker == null)
            mStatTracker = new KTStatTracker();

        return mStatTracker;
    }

    public int getDispatchPeriod() {

        return mDispatchPeriod;
    }

    private void setDispatchPeriod(int dispatchPeriod) {

        final int formerDispatchPeriod = mDispatchPeriod;
        mDispatchPeriod = dispatchPeriod;

        // A pending post is removed before the new one is made, so at most one dispatch is queued
        // after a change. When the former period was zero or below, nothing is cancelled first.
        if (formerDispatchPeriod <= 0) {
            maybeScheduleNextDispatch();
        } else if (formerDispatchPeriod > 0) {
            cancelPendingDispatches();
            maybeScheduleNextDispatch();
        }
    }

    /**
     * Start tracking for Feedget stats.
     * 
     * @param appId the Feedget application id
     * @param context
     */
    public void start(int appId, String appName, Context context) {

        start(appId, appName, context, DISPATCH_PERIOD);

    }

    /**
     * Start tracking for Feedget stats.
     * 
     * @param appId the Feedget application id
     * @param context
     * @param dispatchPeriod Sets the time interval (in seconds) in which the SDK attempts to dispatch queued
     *            hits. Set to -1 to disable automatic dispatching (you must call
     *            {@link KTStatTracker#dispatch()} manually in that case).
     */
    public void start(int appId, String appName, Context context, int dispatchPeriod) {

        if (appId >= 0) {

            mFeedgetAnalyticsEnabled = true;

            startTrack(appId, appName, null, context, dispatchPeriod);
        } else {

            throw new IllegalArgumentException("Application Id is mandatory");
        }
    }

    /**
     * Start tracking for Xiti stats
     * 
     * @param domain The Xiti domain to track hits (for instance, if your hits are sent at
     *            <code>http://logs1234.xiti.com/hit.xiti?</code> your domain name is "logs1234").
     * @param context
     */
    public void start(String appName, String domain, Context context) {
        start(appName, domain, context, DISPATCH_PERIOD);
    }

    /**
     * Start tracking for Xiti stats
     * 
     * @param domain The Xiti domain to track hits (for instance, if your hits are sent at
     *            <code>http://logs1234.xiti.com/hit.xiti?</code> your domain name is "logs1234")
     * @param context
     * @param dispatchPeriod Sets the time interval (in seconds) in which the SDK attempts to dispatch queued
     *            hits. Set to -1 to disable automatic dispatching (you must call
     *            {@link KTStatTracker#dispatch()} manually in that case).
     */
    public void start(String appName, String domain, Context context, int dispatchPeriod) {

        if (domain != null) {

            mXitiEnabled = true;

            startTrack(0, appName, domain, context, dispatchPeriod);
        } else {

            throw new IllegalArgumentException("domain is mandatory");
        }
    }

    /**
     * Start tracking for Feedget stats AND Xiti stats
     * 
     * @param domain
     * @param context
     */
    public void start(int appId, String appName, String domain, Context context) {
        start(appId, appName, domain, context, DISPATCH_PERIOD);
    }

    /**
     * Start tracking for Feedget stats AND Xiti stats
     * 
     * @param domain
     * @param context
     * @param dispatchPeriod Sets the time interval (in seconds) in which the SDK attempts to dispatch queued
     *            hits. Set to -1 to disable automatic dispatching (you must call
     *            {@link KTStatTracker#dispatch()} manually in that case).
     */
    public void start(int appId, String appName, String domain, Context context, int dispatchPeriod) {

        if (appId >= 0) {
            if (domain != null) {

                mFeedgetAnalyticsEnabled = true;

                mXitiEnabled = true;

                startTrack(appId, appName, domain, context, dispatchPeriod);
            } else {

                throw new IllegalArgumentException("domain is mandatory");
            }
        } else {

            throw new IllegalArgumentException("Application Id is mandatory");
        }
    }

    /**
     * Each call closes the previous store and dispatcher, builds new ones and drops any scheduled
     * dispatch. The handler must exist before setDispatchPeriod runs, because that call posts to it.
     */
    private void startTrack(int appId, String appName, String domain, Context context, int dispatchPeriod) {

        if (mDebugMode) {
            Log.d(TAG, "startTrack(String appId, String siteId, String domain, Context context, int dispatchPeriod)");
        }

        mContext = context;
        if (mEventStore != null) mEventStore.closeDataBase();
        if (mDispatcher != null) mDispatcher.stop();
        mEventStore = new KTStatEventStore(new KTStatEventStore.DataBaseHelper(context));

        mDispatcher = new KTNetworkDispatcher();
        KTDispatcher.KTDispatcherCallbacks callbacks = new DispatcherCallbacks();
        mDispatcher.init(callbacks);
        mDispatcherIsBusy = false;
        mPowerSaveMode = false;

        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (mHandler == null) {
            mHandler = new Handler(context.getMainLooper());
        } else {

            cancelPendingDispatches();
        }

        setDispatchPeriod(dispatchPeriod);

        // A non-empty appName enables MediaMetrie. A null or empty one leaves the earlier setting
        // unchanged.
        if ((appName != null) && (appName.length() > 0)) {
            mMediaMetrieEnabled = true;
        }

        // The profile is filled before any event is built, because events read it. For example, a
        // Xiti hit reads domain, uuid, model and the version fields.
        KTUserInfos.getProfile().init(context, appId, domain, COMPONENT_VERSION, DEVICE_ID, PLATEFORM_NAME, appName);

        // On first use the install event is stored before the launch event.
        KTUserInfos.getProfile().uuid = KTInstallationUtils.getUUID(mContext);
        if (!KTInstallationUtils.isInstalled()) {
            // This is the first use
            trackInstall();
        }

        // Set before trackLaunch, so events built from here on read a non-null uuid.
        if (KTUserInfos.getProfile().uuid == null) {
            // Fallback id when no UUID is available
            KTUserInfos.getProfile().uuid = "EmulatorUserId";
        }

        trackLaunch();
    }

    private void trackInstall() {

        createEvent(null, null, null, KTEvent.ACTION_TYPE_INSTALL);
    }

    private void trackLaunch() {

        createEvent(null, null, null, KTEvent.ACTION_TYPE_LAUNCH);
    }

    /**
     * Track an action (non-view preceding event) with name actionName
     * 
     * @param actionName The name of the action to track.
     */
    public void trackAction(String actionName) {

        createEvent(null, null, actionName, KTEvent.ACTION_TYPE_ACTION);
    }

    /**
     * Track an action (non-view preceding event) with name actionName
     * 
     * @param siteId
     * @param subSiteId
     * @param actionName
     */
    public void trackAction(String siteId, String subSiteId, String actionName) {

        createEvent(siteId, subSiteId, actionName, KTEvent.ACTION_TYPE_ACTION);
    }

    /**
     * Track a view (page view preceding event) with name actionName
     * 
     * @param actionName The name of the view to track.
     */
    public void trackView(String actionName) {

        createEvent(null, null, actionName, KTEvent.ACTION_TYPE_VIEW);
    }

    /**
     * Track a view (page view preceding event) with name actionName
     * 
     * @param siteId
     * @param subSiteId
     * @param actionName
     */
    public void trackView(String siteId, String subSiteId, String actionName) {

        // Unlike trackView(String), this uses type 8. Feedget analytics skips type 8, so the view
        // only reaches Xiti, and only when siteId and actionName are non-null.
        createEvent(siteId, subSiteId, actionName, KTEvent.ACTION_TYPE_VIEW_XITI);
    }

    /**
     * To be called by the activity when the application moves in the background
     */
    public void trackPause() {
        createEvent(null, null, null, KTEvent.ACTION_TYPE_PAUSE);

    }

    private void stopTrack() {
        trackQuit();
        mEventStore.closeDataBase();
    }

    private void trackRestart() {
        createEvent(null, null, null, KTEvent.ACTION_TYPE_RESTART);
    }

    /**
     * To be called by the activity when the application quits
     */
    public void trackQuit() {
        createEvent(null, null, null, KTEvent.ACTION_TYPE_QUIT);
    }

    private void createEvent(String siteId, String subSiteId, String actionName,
                             int actionType) {

        // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
        final long now = new GregorianCalendar().getTimeInMillis() / 1000;
        int networkConn = KTNetworkUtils.getConnection(mContext);

        String mnc = null;
        String opeName = null;

        // 2 = carrier connection
        if (networkConn == KTNetworkUtils.CONNECTION_CARRIER) {
            mnc = KTNetworkUtils.getMNC(mContext);

            opeName = KTNetworkUtils.getOpeName(mContext);

            if (opeName != null && opeName.length() > 0) {
                // Dashes and spaces become underscores first, then accents are removed.
                opeName = KTString.removeAccent(KTParamEncoder.replaceDashAndSpaceByUnderscore(opeName));
            }
        }

        createEvent(siteId, subSiteId, actionType, actionName, now, networkConn, mnc,
                    opeName, 0, 0);

    }

    // Event types: 6 = view, 7 = action, 8 = Xiti-only view, 2 = launch, 4 = restart
    private void createEvent(String siteId, String subSiteId, int actionType,
                             String actionName, long currentTimestamp, int networkConn, String mnc,
                             String opeName, double gpsLong, double gpsLat) {

        // One call may store up to three events. Feedget takes every type except 8, but drops
        // types 6 and 7 when they have no name. Xiti takes only types 7 and 8, and needs both
        // siteId and actionName. MediaMetrie takes only launch (2) and restart (4).
        if (mFeedgetAnalyticsEnabled && (actionType != KTEvent.ACTION_TYPE_VIEW_XITI)) {

            if (((actionType == KTEvent.ACTION_TYPE_VIEW) || (actionType == KTEvent.ACTION_TYPE_ACTION)) && (actionName == null)) {

                if (mDebugMode) {
                    Log.d(TAG, "The event without an action name and of type View or Action can't be sent");
                }
            } else {

                KTEvent feedgetAnalytics =
                        new KTFeedgetAnalyticsEvent(mEventStore.getStoreId(), networkConn,
                                currentTimestamp, actionType, actionName, mnc, opeName);

                mEventStore.putEvent(feedgetAnalytics);

                resetPowerSaveMode();
            }
        }

        if (mXitiEnabled && (siteId != null) && ((actionType == KTEvent.ACTION_TYPE_VIEW_XITI) || (actionType == KTEvent.ACTION_TYPE_ACTION)) && (actionName != null)) {

            KTEvent xitiEvent = new KTXitiEvent(mEventStore.getStoreId(), networkConn,
                    currentTimestamp, actionType, actionName, siteId, subSiteId);

            mEventStore.putEvent(xitiEvent);

            resetPowerSaveMode();
        }

        if (mMediaMetrieEnabled) {

            if ((actionType == KTEvent.ACTION_TYPE_LAUNCH) || (actionType == KTEvent.ACTION_TYPE_RESTART)) {

                mEventStore.putEvent(new KTMediaMetrieEvent(mEventStore.getStoreId(),
                        currentTimestamp));

                resetPowerSaveMode();
            }
        }
    }

    private Location getLocation() {

        Location result = null;

        try {

            LocationManager locMan =
                    (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Only enabled providers are considered. With none enabled, or without location
            // permission (SecurityException), the result is null.
            String provider = locMan.getBestProvider(criteria, true);

            if (provider != null) {
                result = locMan.getLastKnownLocation(provider);
            }

        } catch (SecurityException e) {
        }
        return result;
    }

    // /////////////////////////////////////////////////////////////////////////
    // ////////////////////Dispatch Actions ////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////

    KTDispatcher getDispatcher() {
        return mDispatcher;
    }

    private Runnable mDispatchRunner = new Runnable() {

        @Override
        public void run() {

            KTStatTracker.this.dispatch();
        }
    };

    private void maybeScheduleNextDispatch() {

        if (mDispatchPeriod < 0) {
            if (mDebugMode) Log.d(TAG, "maybeScheduleNextDispatch() dispatchPeriod < 0");
        } else {
            if (mDebugMode) Log.d(TAG, "maybeScheduleNextDispatch() dispatchPeriod >= 0");

            // The period is in seconds, so the default 15 posts the runner after 15000 ms. Zero
            // posts it with no delay. The int product wraps for periods above 2147483 seconds. A
            // negative period posts nothing, and dispatch() must then be called by the app.
            if (!mHandler.postDelayed(mDispatchRunner, mDispatchPeriod * 1000)) {

            }
        }

    }

    private void cancelPendingDispatches() {

        mHandler.removeCallbacks(mDispatchRunner);
    }

    /**
     * After dispatch() finds the store empty, no dispatch is scheduled. The first event stored
     * after that restarts the timer here.
     */
    private void resetPowerSaveMode() {

        if (mPowerSaveMode) {
            mPowerSaveMode = false;

            maybeScheduleNextDispatch();
        }
    }

    /**
     * Returns true only when a batch was handed to the dispatcher. While a batch is in flight no
     * second one is sent, and the check is retried one period later. An empty store stops the
     * timer until the next event arrives. A SecurityException is logged and nothing is
     * rescheduled.
     */
    public boolean dispatch() {

        boolean result = false;

        if (mDebugMode) Log.d(TAG, "dispatch() begin");

        if (mDispatcherIsBusy) {

            if (mDebugMode) Log.d(TAG, "dispatcher busy");

            maybeScheduleNextDispatch();

        } else {

            try {
                NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

                if (ni != null && ni.isAvailable()) {

                    if (mEventStore.getNumStoredEvents() != 0) {

                        if (mDebugMode) Log.d(TAG, "Requests to send found, dispatch");

                        KTEvent[] events = mEventStore.peekEvents();

                        mDispatcher.dispatchEvents(events);

                        // Stays true until DispatcherCallbacks.dispatchFinished posts the reset
                        // back through mHandler.
                        mDispatcherIsBusy = true;
                        result = true;

                        maybeScheduleNextDispatch();
                    } else {
                        if (mDebugMode) Log.d(TAG, "No request to send");

                        mPowerSaveMode = true;
                    }
                } else {
                    if (mDebugMode) Log.d(TAG, "Network is not available at this moment");

                    maybeScheduleNextDispatch();
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Security exception", e);
            }
        }

        return result;
    }

    void dispatchFinished() {

        mDispatcherIsBusy = false;
	}

    final class DispatcherCallbacks implements KTDispatcher.KTDispatcherCallbacks {

        @Override
        public void dispatchFinished() {

            // The reset is posted to the main looper, so mDispatcherIsBusy is cleared on the
            // handler's thread and not on the thread that reports the end of the batch.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    KTStatTracker.this.dispatchFinished();
                }
            });
        }

        @Override
        public void eventDispatched(final long eventId) {

            // A stored event is deleted by its id once the dispatcher reports it.
            mEventStore.deleteEvent(eventId);
        }
    }

    /**
     * Stored events stay in the store.
     */
    public void stop() {

        mDispatcher.stop();

        cancelPendingDispatches();
    }

    KTStatEventStore getEventStore() {
        return mEventStore;
    }

    public static boolean isFeedgetAnalyticsEnabled() {
        return mFeedgetAnalyticsEnabled;
    }

    public static boolean isXitiEnabled() {
        return mXitiEnabled;
    }

    /**
     * Deletes, on a background thread, the stored events older than the given number of seconds. A negative value
     * deletes nothing.
     */
    public void clearOldBatabaseHits(long howManySecondsToKeep) {

        // Runs on a one-thread executor, off the caller's thread, so cleanups happen one at a time
        // in the order submitted. The store is looked up when the task runs, so it is the one from
        // the latest start().
        mExecService.execute(new CleanDatabase(howManySecondsToKeep));
    }

    private final static class CleanDatabase implements Runnable {

        private long mSecondsToKeepInDB = -1;

        private CleanDatabase(long howManySecondsToKeep) {

            mSecondsToKeepInDB = howManySecondsToKeep;
        }

        @Override
        public void run() {

            if (mSecondsToKeepInDB > -1) {

                KTStatTracker.getInstance().getEventStore().deleteEventsOlderThan(mSecondsToKeepInDB);
            }
        }
    }

    @Override
    public String componentVersion() {
        return "KTStats version " + COMPONENT_VERSION + " from 05/12/2011";
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        // Also sets the static flags of the other stats classes, so one call switches logging for
        // the whole component.
        mDebugMode = debugMode;
        KTEvent.debugMode = debugMode;
        KTUserInfos.debugMode = debugMode;
        KTStatEventStore.debugMode = debugMode;
        KTNetworkDispatcher.debugMode = debugMode;

    }

    public static boolean getDebugMode() {
        return mDebugMode;
    }
}
