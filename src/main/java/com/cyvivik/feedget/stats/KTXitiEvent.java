/*
 * Turns one tracked action or view into a full Xiti hit URL. The URL is built once in the
 * constructor and kept in mRequest for later dispatch. It starts from a base URL that is computed
 * from the profile domain and cached in a static field. Site, optional subsite, click type, page
 * name and timestamp follow, then values read from KTUserInfos at construction time. Each value
 * passed to URLEncoder falls back to its raw form if UTF-8 is rejected. KTStatTracker builds these
 * only when a site id and an action name are present.
 */
package com.cyvivik.feedget.stats;

import android.util.Log;

import com.cyvivik.feedget.utility.KTNetworkUtils;
import com.cyvivik.feedget.utility.KTString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KTXitiEvent extends KTEvent {

    private static final String XITI_NETWORK_CONN = "tc";

    private static final String NONE = "none";

    private static final String CARRIER = "carrier";

    private static final String WIFI = "wifi";

    private static final String UNKNOWN = "unknown";

    private static final String XITI_APP_VERSION = "apvr";

    private static final String XITI_LANG = "lng";

    private static final String XITI_MODEL = "mdl";

    private static final String XITI_OS_VERSION = "os";

    private static final String XITI_ID_CLIENT = "idclient";

    private static final String XITI_SITE_ID = "s";

    private static final String XITI_SUB_SITE_ID = "s2";

    private static final String XITI_URL = "http://%s.xiti.com/hit.xiti?";

    private static final String XITI_TIMESTAMP = "na";

    private static final String XITI_ACTION_NAME = "p";

    private static final String XITI_ACTION_TYPE = "clic";

    /**
     * Delegates with a null subsite, so the URL gets no s2 parameter.
     */
    KTXitiEvent(long newEventId, int conn, long timestamp, int actionType, String actionName, String siteId) {
        this(newEventId, conn, timestamp, actionType, actionName, siteId, null);
    }

    /**
     * Builds the Xiti hit request URL for the given event.
     */
    KTXitiEvent(long newEventId, int conn, long timestamp, int actionType, String actionName,
                          String siteId, String subSiteId) {
        // mTimestamp keeps the raw timestamp next to the URL; KTStatTracker passes seconds since
        // the epoch.
        super(newEventId);
        mTimestamp = timestamp;

        StringBuilder output = new StringBuilder();
        // The base already ends in '?', so the first parameter goes in without a separator and
        // each later one is preceded by '&'.
        output.append(getBaseURL());

        // Add SITE ID
        output.append(XITI_SITE_ID);
        output.append('=');
        {

            String encodedValue = siteId;

            try {

                // URLEncoder turns spaces into '+' and reserved characters into %XX escapes; for
                // siteId "a b" this appends s=a+b.
                encodedValue = URLEncoder.encode(siteId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("KTEvent", "error encoding Xiti siteID", e);
            }

            output.append(encodedValue);
        }
        // Add SUBSITE ID
        if (subSiteId != null) {

            output.append('&');
            output.append(XITI_SUB_SITE_ID);
            output.append('=');
            {

                String encodedValue = subSiteId;

                try {
                    encodedValue = URLEncoder.encode(subSiteId, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("KTEvent", "error encoding Xiti subSiteId", e);
                }

                output.append(encodedValue);
            }
        }

        // Add action type (7 = action)
        if (actionType == ACTION_TYPE_ACTION) {
            // Only ACTION_TYPE_ACTION events get clic=A, so the hit for a view carries no clic
            // parameter.
            output.append('&');
            output.append(XITI_ACTION_TYPE);
            output.append('=');
            output.append('A');
        }

        // The page name gets separator replacement, accent removal and KTParamEncoder.encode,
        // rather than URLEncoder like most other values.
        String actionNameResult = KTParamEncoder.replaceDashAndSpaceByUnderscore(actionName);

        actionNameResult = KTString.removeAccent(actionNameResult);
        actionNameResult = KTParamEncoder.encode(actionNameResult);

        output.append('&');
        output.append(XITI_ACTION_NAME);
        output.append('=');
        output.append(actionNameResult);

        output.append('&');

        output.append(XITI_TIMESTAMP);
        output.append('=');
        // Appended as a plain decimal number with no encoding.
        output.append(timestamp);

        KTUserInfos profile = KTUserInfos.getProfile();

        output.append('&');

        output.append(XITI_ID_CLIENT);
        output.append('=');

        // Appended without encoding; KTStatTracker sets uuid, with a fixed fallback when none is
        // found, before any Xiti event can be built.
        output.append(profile.uuid);

        output.append('&');

        output.append(XITI_OS_VERSION);

        output.append('=');

        {

            // The unencoded join is used only if UTF-8 is rejected; the value reads
            // platformName-osVersion, for example android followed by '-' and the version.
            String encodedValue = profile.platformName + '-' + profile.osVersion;
            try {
                encodedValue =
                        URLEncoder.encode(profile.platformName + '-' + profile.osVersion, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("KTEvent", "error encoding Xiti plateformName and osVersion", e);
            }

            output.append(encodedValue);
        }
        output.append('&');

        output.append(XITI_MODEL);

        output.append('=');

        {

            String encodedValue = profile.model;

            try {

                encodedValue = URLEncoder.encode(profile.model, "utf-8");

            } catch (UnsupportedEncodingException e) {
                Log.e("KTEvent", "error encoding Xiti model", e);
            }

            output.append(encodedValue);
        }

        output.append('&');

        output.append(XITI_LANG);

        output.append('=');

        {

            // Joined as language_country from the default locale, for example fr_FR; URLEncoder
            // leaves '_' unchanged.
            String encodedValue = profile.lang + '_' + profile.countryLang;
            try {
                encodedValue = URLEncoder.encode(profile.lang + '_' + profile.countryLang, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e("KTEvent", "error encoding Xiti lang and countryLang", e);
            }

            output.append(encodedValue);
        }

        output.append('&');

        output.append(XITI_APP_VERSION);

        output.append('=');

        {

            String encodedValue = profile.appVersion;
            try {
                encodedValue = URLEncoder.encode(profile.appVersion, "utf-8");

            } catch (UnsupportedEncodingException e) {
                Log.e("KTEvent", "error encoding Xiti appVersion", e);
            }

            output.append(encodedValue);
        }
        output.append('&');

        output.append(XITI_NETWORK_CONN);

        // The value after tc= is picked from conn below; any code other than carrier, wifi or none
        // gives unknown.
        output.append('=');

        // 2 = carrier, 1 = wifi, 4 = no connection
        if (conn == KTNetworkUtils.CONNECTION_CARRIER)

            output.append(CARRIER);

        else if (conn == KTNetworkUtils.CONNECTION_WIFI)

            output.append(WIFI);

        else if (conn == KTNetworkUtils.CONNECTION_NONE)

            output.append(NONE);

        else

            output.append(UNKNOWN);

        // The finished URL becomes this event's request string.
        mRequest = output.toString();
    }

    /**
     * Static, so every Xiti event shares one base URL while the class is loaded.
     */
    protected static String mBaseURL;

    /**
     * Builds the Xiti base URL from the profile domain; computed once and cached.
     * 
     * @return the Xiti base URL
     */
    @Override
    protected String getBaseURL() {

        // Built on first use from the domain the profile holds at that moment; later domain
        // changes do not alter it, so init must already have run.
        if (mBaseURL == null) {

            KTUserInfos profile = KTUserInfos.getProfile();

            mBaseURL = String.format(XITI_URL, profile.domain);

            if (debugMode)
                Log.d("KTEvent", "Base Xiti URL" + mBaseURL);
        }

        return mBaseURL;
    }
}
