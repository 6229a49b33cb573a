package com.dalririo.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalririo.ui.activity.HomeActivity;

public class DalririoNotificationService extends IntentService
{
	/**
     * Tag for debug log.
     */
    private static final String TAG = DalririoNotificationService.class.getSimpleName();

    /**
     * Debug mode.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Title key inside the bundle sent by the C2DM.
     */
    public static final String C2DM_DATA_TITLE = "title";

    /**
     * Subtitle key inside the bundle sent by the C2DM.
     */
    public static final String C2DM_DATA_SUBTITLE = "subtitle";

    /**
     * Message key inside the bundle sent by the C2DM.
     */
    public static final String C2DM_DATA_MESSAGE = "message";

    /**
     * Service notification manager
     */
    private NotificationManager mNotificationManager;

    /**
     * Wrapper of the pushed message.
     */
    private Notification mNotification;

    /**
     * Id of the pushed message.
     */
    public static final int NOTIFICATION_ID = 1;

	public DalririoNotificationService()
	{
	    super(TAG);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) super.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creation of the wrapper of the message pushed by the server
		mNotification = new Notification();
		mNotification.icon = android.R.drawable.stat_notify_chat;

		// Activation des notifications materiels (led, vibration, son)
		mNotification.defaults |= Notification.DEFAULT_LIGHTS;
	    mNotification.defaults |= Notification.DEFAULT_VIBRATE ;
	    mNotification.defaults |= Notification.DEFAULT_SOUND ;
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

    private void sendNotification(Intent intent)
    {
    	String title = intent.getStringExtra(C2DM_DATA_TITLE);
    	String subtitle = intent.getStringExtra(C2DM_DATA_SUBTITLE);
    	String message = intent.getStringExtra(C2DM_DATA_MESSAGE);
    	mNotification.when = System.currentTimeMillis();
    	if(subtitle == null) {
    		subtitle = message;
    	}

		long when = System.currentTimeMillis();
		Notification notif = new Notification(android.R.drawable.ic_menu_send, title, when);
		notif.defaults = mNotification.defaults;
		notif.flags = mNotification.flags;

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.putExtras(intent.getExtras());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notif.setLatestEventInfo(getApplicationContext(), title, subtitle, contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, notif);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DalririoNotificationService.this);
        Boolean notifState = prefs.getBoolean("notifState", true);
        if (notifState)
    	{
        	try
        	{
            	sendNotification(intent);
        	}
        	catch (Exception e)
        	{
        	}
    	}
    }
}
