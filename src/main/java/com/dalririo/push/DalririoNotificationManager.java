package com.dalririo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalririo.business.WebService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class DalririoNotificationManager
{
    public static Context mContext;

    /**
     * Tag for debug log.
     */
    private static final String TAG = DalririoNotificationManager.class.getSimpleName();

    /**
     * Debug mode.
     */
    private static final boolean DEBUG_MODE = false;

    /**
     * Host of the webservice.
     */
    public static final String HOST_URL = "push.example";

    /**
     * Register service.
     */
    public static final String REGISTRATION_SERVICE = "register-android.php";

    /**
     * Unregister service.
     */
    public static final String UNREGISTRATION_SERVICE = "unregister-android.php";

    /**
     * Url key for the ID received at the registration.
     */
    public static final String REGISTRATION_ID_URL_KEY = "push_token";

    /**
     * Url key for the version of the application.
     */
    public static final String APP_VERSION_URL_KEY = "app_version";

    public static void enablePush()
    {
    	setNotificationPref(true);
    }

    public static void disablePush()
    {
    	setNotificationPref(false);
    }

	private static void setNotificationPref(Boolean value)
	{
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notifState", value);
        editor.commit();
	}

	public static void updateRegisterId(String registrationId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String cRegistrationId = prefs.getString("com.dalririo.push.prefs.registrationId", "");
        if (!registrationId.equals(cRegistrationId))
    	{
    		HttpResponse registerResponse = registerTokenToWebService(registrationId);
            if (registerResponse != null)
            {
                // Keep the registration id in shared preferences.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("com.dalririo.push.prefs.registrationId", registrationId);
                editor.commit();
            }
    	}
    }

    public static void unregisterId(String registrationId)
    {
		HttpResponse unregisterResponse = unregisterTokenToWebService(registrationId);
		if (unregisterResponse == null)
        {
            Log.i(TAG, "Unregistration failed");
        }
    }

	public static void updateNotificationPreferences(Boolean newValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String cRegistrationId = prefs.getString("com.dalririo.push.prefs.registrationId", "");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("notifState", newValue);
		if (!newValue) editor.remove("com.dalririo.push.prefs.registrationId");
		editor.commit();
		if (newValue)
		{
			mContext.startService(new Intent(C2DMRegistrationService.REGISTER_ACTION));
		}
		else
		{
			unregisterId(cRegistrationId);
		}
    }

    /**
     * Sends the registration ID to the push web service.
     * @param registrationId ID of this device, returned by the C2DM.
     * @return Response from the web service.
     */
    private static HttpResponse registerTokenToWebService(String registrationId)
    {
        return sendRequestToWebService(REGISTRATION_SERVICE, registrationId);
    }

    private static HttpResponse unregisterTokenToWebService(String registrationId)
    {
        return sendRequestToWebService(UNREGISTRATION_SERVICE, registrationId);
    }

    /**
     * Sends the registration ID and the application version to the given service of the push web service.
     * @param targetService Service to apply.
     * @param registrationId ID of this device, returned by the C2DM.
     * @return Response from the web service, or null if the ID is empty or the url is invalid.
     */
    private static HttpResponse sendRequestToWebService(String targetService, String registrationId)
    {
        if (!TextUtils.isEmpty(registrationId))
        {
            // Getting the version of the application.
            String versionName = "none";
            try
            {
                versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException nnfe)
            {
            }

            try
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(REGISTRATION_ID_URL_KEY, registrationId));
                params.add(new BasicNameValuePair(APP_VERSION_URL_KEY, versionName));
                String query = URLEncodedUtils.format(params, "utf-8");

                URI url = URIUtils.createURI("http", HOST_URL, -1, targetService, query, null);
            	return WebService.sendPUSHRequestToWebService(url);
            }
            catch (URISyntaxException urie)
            {
                // The arguments of the url are invalid.
            }
        }

        return null;
    }
}
