/*
 * Sets up the app's shared services when the process starts and holds app-wide constants. onCreate
 * configures the MediaMetrie and stat trackers, the operation queue's class-wide settings, the
 * image loader with disk and memory caches, and the ad layout's drawables and mode. The single
 * operation queue is built lazily by two synchronized static methods, not in onCreate, so it
 * exists whether the first caller asks for it or adds to it. Trackers and the queue use
 * DEBUG_MODE, while the image and ad libraries use DEBUG_MODE_LIB.
 */
package com.dalririo;

import android.app.Application;
import android.util.DisplayMetrics;

import com.cyvivik.feedget.adsmanager.KTAdsLayout;
import com.cyvivik.feedget.imageloader.KTImageLoader;
import com.cyvivik.feedget.imageloader.KTImageLoaderConfiguration;
import com.cyvivik.feedget.imageloader.cache.KTImageDiskCache;
import com.cyvivik.feedget.imageloader.cache.KTImageMemoryCache;
import com.cyvivik.feedget.imageloader.utils.KTStorageUtils;
import com.cyvivik.feedget.mediametrie.KTMediaMetrie;
import com.cyvivik.feedget.operationqueue.KTOperation;
import com.cyvivik.feedget.operationqueue.KTOperationQueue;
import com.cyvivik.feedget.stats.KTStatTracker;

import java.io.File;

public class DalririoApplication extends Application {

    private final static String TAG = "DalririoApplication";

    public static final int CONNECTION_TIMEOUT = 15000;
    public static final int SOCKET_TIMEOUT = 20000;

    // stats id for this app
    private final int APP_ID = 146;
    private final String APP_NAME_MM = "dalririo";

    // debug
    public static final boolean DEBUG_MODE = false;
    public static final boolean DEBUG_MODE_LIB = false;
    public static final boolean DEBUG_COPY_DATABASE = false;

    public static final String DEFAULT_LOCALE_NAME = "en";

    public static String[] mAvailableLocaleName = null;

    // offline mode
    public static final boolean FORCE_OFFLINE = false;

    // Operation Queue
    private static KTOperationQueue mQueue = null;

    /**
     * Creates the queue on the first call and returns that same instance afterwards. The static
     * synchronized lock means two threads racing on the first call cannot build two queues, and it
     * is the same lock that addOperationToQueue takes.
     */
    public static synchronized KTOperationQueue getOperationQueue()
    {
        if (mQueue == null)
        {
            mQueue = new KTOperationQueue();
        }

        return mQueue;
    }

    /**
     * Repeats the lazy creation so that an operation added before anyone calls getOperationQueue
     * still goes into the one shared queue.
     */
    public static synchronized void addOperationToQueue(KTOperation operation)
    {
        if (mQueue == null)
        {
            mQueue = new KTOperationQueue();
        }
        mQueue.addToQueue(operation);
    }


    /**
     * Preference key constants.
     */
    public interface Prefs
    {
        public static final String DB_VERSION = "db_version";

        public static final String REGISTRATION_ID_PREF_KEY = "com.dalririo.push.prefs.registrationId";
        public static final String SENSOR_STATE = "sensorState";
        public static final String NOTIFICATION_STATE = "notifState";
        public static final String SORT_PREF = "sortPref";
        public static final String LOOK_PREF = "lookPref";
    }

    // tracker
    private KTStatTracker mTracker;
    private KTMediaMetrie mMediaMetrieTracker;
    /**
     * Returns null until onCreate has assigned the tracker.
     */
    public KTMediaMetrie getMediaMetrieTracker(){
    	return mMediaMetrieTracker;
    }


    /**
     * 5 * 1024 * 1024 = 5,242,880, passed to the image memory cache in onCreate.
     */
    public static final int IMAGE_CACHE_SIZE = 5 * 1024 * 1024; // 5Mo;

    public static final String KEY_KT_IMAGE_LOADER = "com.dalririo.ui.KEY_KT_IMAGE_LOADER_PLTV";

    public static final String KEY_CACHE = "CACHE_DALRIRIO"; // key cache

    public static final String KEY_CACHE_POSITION = "KEYPositionDataCache";

    public static final String NUMBER_FORMAT = "#,###,###";
    public static final float ACCELEROMETER_SQUAREROOT = 1.9f;



    // called when the application is created
    @Override
    public void onCreate()
    {
        super.onCreate();

        // ----------------------------------------------------------
        // init MediaMetrie tracking
        mMediaMetrieTracker = KTMediaMetrie.getInstance(getApplicationContext(),APP_NAME_MM);
        mMediaMetrieTracker.setDebugMode(DEBUG_MODE);


        // init stats tracker
        mTracker = KTStatTracker.getInstance();
        mTracker.setDebugMode(DEBUG_MODE);
        mTracker.start(APP_ID,APP_NAME_MM, this);
        // These are static calls on the queue class, so they take effect whether or not the shared
        // queue instance has been created yet.
        KTOperationQueue.setDebugMode(DEBUG_MODE);
        // Passes a limit of 1 to the queue class.
        KTOperationQueue.setMaxParallelOperationNumber(1);

        // ----------------------------------------------------------
        // init image loader with disk and memory caches
        DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();

        // The disk cache for images lives in this subdirectory of the directory returned by
        // KTStorageUtils.
        File cacheDir = KTStorageUtils.getCacheDirectory(this, "KTImageLoaderTestApp/Cache");

        // Memory-cached images are bounded by the screen's pixel width and height. The 3000 HTTP
        // connect and read timeouts here are separate from CONNECTION_TIMEOUT and SOCKET_TIMEOUT,
        // and the loader is given at most 3 threads.
        KTImageLoaderConfiguration config = new KTImageLoaderConfiguration.Builder(this)
                .setMaxImageWidthForMemoryCache(displayMetrics.widthPixels)
                .setMaxImageHeightForMemoryCache(displayMetrics.heightPixels).setDiskCache(new KTImageDiskCache(cacheDir))
                .setHttpConnectionTimeout(3000).setHttpReadTimeout(3000)
                .setMemoryCache(new KTImageMemoryCache(IMAGE_CACHE_SIZE)).setNbMaxThread(3).build();

        // The configuration is fully built before init, and the debug flag is set only after init.
        KTImageLoader.getInstance().init(config);
        KTImageLoader.getInstance().setDebugMode(DEBUG_MODE_LIB);

        // The ad layout is initialized with the application before its navigation drawables and
        // server mode are set.
        KTAdsLayout.init(this);
        KTAdsLayout.setDrawableNextId(R.drawable.ktwebactivity_arrowright);
        KTAdsLayout.setDrawablePreviousId(R.drawable.ktwebactivity_arrowleft);
        KTAdsLayout.setDrawableStopId(R.drawable.ktwebactivity_stop);
        KTAdsLayout.setDrawableRefreshId(R.drawable.ktwebactivity_reload);
        KTAdsLayout.setServerMode(3);

        KTAdsLayout.setDebugMode(DEBUG_MODE_LIB);
    }


}
