package com.dalririo.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands the broadcasts of the C2DM on to the push services.
 */
public class C2DMReceiver extends BroadcastReceiver
{
    /**
     * Tag for debug log.
     */
    private static final String TAG = C2DMReceiver.class.getSimpleName();

    /**
     * Debug mode.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Intent action of the registration result sent by the C2DM.
     */
    private static final String C2DM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * Intent action of a message sent by the C2DM.
     */
    private static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Starts the registration service for a registration result, or the notification service for a message.
     * @param context Context of the receiver.
     * @param intent Intent sent by the C2DM.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (DEBUG_MODE) Log.d(TAG, "Received action [" + action + "]");

        if (C2DM_REGISTRATION_ACTION.equals(action))
        {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null)
            {
                Intent registerIntent = new Intent(context, C2DMRegistrationService.class);
                registerIntent.setAction(C2DMRegistrationService.COMPLETE_REGISTER_ACTION);
                registerIntent.putExtra(C2DMRegistrationService.REGISTRATION_ID_INTENT_EXTRA_KEY, registrationId);
                context.startService(registerIntent);
            }
            else if (intent.getStringExtra("unregistered") != null)
            {
                Intent unregisterIntent = new Intent(context, C2DMRegistrationService.class);
                unregisterIntent.setAction(C2DMRegistrationService.COMPLETE_UNREGISTER_ACTION);
                context.startService(unregisterIntent);
            }
        }
        else if (C2DM_RECEIVE_ACTION.equals(action))
        {
            // The notification service reads the title, subtitle and message as string extras.
            Intent notificationIntent = new Intent(context, DalririoNotificationService.class);
            notificationIntent.putExtras(intent);
            context.startService(notificationIntent);
        }
    }
}
