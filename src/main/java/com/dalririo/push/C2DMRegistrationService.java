package com.dalririo.push;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class C2DMRegistrationService extends IntentService
{
    /**
     * Tag for debug log.
     */
    private static final String TAG = C2DMRegistrationService.class.getSimpleName();

    /**
     * Debug mode.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Email address that will register for C2DM messages.
     */
    private static final String EMAIL_ACCOUNT_SENDER = "push.sender@example.com";

    /**
     * Url for the registration of the application.
     */
    public static final String REGISTRATION_URL = "http://push.example/register-android.php";

    /**
     * Url for the unregistration of the application.
     */
    public static final String UNREGISTRATION_URL = "http://push.example/unregister-android.php";

    /**
     * Url key for the ID received at the registration.
     */
    public static final String REGISTRATION_ID_URL_KEY = "push_token";

    /**
     * Url key for the version of the application.
     */
    public static final String APP_VERSION_URL_KEY = "app_version";

    /**
     * Intent extra key for the ID received at the registration.
     */
    public static final String REGISTRATION_ID_INTENT_EXTRA_KEY = "com.dalririo.push.registration_id";

    /**
     * Intent "register" action.
     */
    public static final String REGISTER_ACTION = "com.dalririo.push.REGISTER";

    /**
     * Intent "unregister" action.
     */
    public static final String UNREGISTER_ACTION = "com.dalririo.push.UNREGISTER";

    /**
     * Intent "complete registration" action.
     */
    public static final String COMPLETE_REGISTER_ACTION = "com.dalririo.push.COMPLETE_REGISTER";

    /**
     * Intent "complete unregistration" action.
     */
    public static final String COMPLETE_UNREGISTER_ACTION = "ccom.dalririo.push.COMPLETE_UNREGISTER";

    /**
     * Constructor.
     */
    public C2DMRegistrationService()
    {
        super(TAG);
        DalririoNotificationManager.mContext = this;
    }

    /**
     * Handles the intent actions..
     * @param intent Intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();

        if (REGISTER_ACTION.equals(action))
        {
            registerForC2dm();
        }
        else if (COMPLETE_REGISTER_ACTION.equals(action))
        {
            String registrationId = intent.getStringExtra(REGISTRATION_ID_INTENT_EXTRA_KEY);
            completeC2dmRegistration(registrationId);
        }
        else if (UNREGISTER_ACTION.equals(action))
        {
            unregisterFromC2dm();
        }
        else if (COMPLETE_UNREGISTER_ACTION.equals(action))
        {
            completeC2dmUnregistration();
        }
        else
        {
            Log.w(TAG, "Unexpected action [" + action + "]");
        }
    }

    /**
     * Sends a registration intent to the C2DM.
     */
    private void registerForC2dm()
    {
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", EMAIL_ACCOUNT_SENDER);
        startService(registrationIntent);
    }

    /**
     * Handles the registration to the C2DM.<br>
     * This sends the ID to the web service, and enables the notifications.
     * @param registrationId ID returned by the C2DM.
     */
    private void completeC2dmRegistration(String registrationId)
    {
        // Sends the registration ID to the developer's server.
        DalririoNotificationManager.updateRegisterId(registrationId);
        DalririoNotificationManager.enablePush();
    }

    /**
     * Sends an unregister intent to the C2DM.
     */
    private void unregisterFromC2dm()
    {
        Intent unregistrationIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregistrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        super.startService(unregistrationIntent);
    }


    /**
     * Handles the unregistration to the C2DM.<br>
     * This remove the ID in the preferences, and disables the notifications.
     */
    private void completeC2dmUnregistration()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("com.dalririo.push.prefs.registrationId");
        editor.commit();
        DalririoNotificationManager.disablePush();
    }
}
