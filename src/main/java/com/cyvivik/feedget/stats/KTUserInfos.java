/*
 * Holds one process-wide profile of the app, device and user, which event classes read when they
 * build their request strings. KTStatTracker fills it through init when tracking starts and then
 * sets uuid. KTXitiEvent reads package-private fields such as domain, uuid, model and osVersion.
 * Device and app fields are normalized once in init. City, country and state are lowercased,
 * accent-stripped, Base64-encoded and then rot13-encoded as they are set. An event sees the
 * profile values present at the moment it is constructed.
 */
package com.cyvivik.feedget.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.cyvivik.feedget.utility.KTBase64;
import com.cyvivik.feedget.utility.KTRot13;
import com.cyvivik.feedget.utility.KTString;

import java.util.Locale;

public class KTUserInfos {

    private static final String TAG = "KTUserInfos";

    /**
     * Set by KTStatTracker.setDebugMode; in this class it only gates the missing-version log in
     * init.
     */
    static boolean debugMode = false;

    private static KTUserInfos mProfile;

    /**
     * Stored as appVersion when the package manager cannot find this app's own package.
     */
    private static final String APP_VERSION_NOT_FOUND = "Not_Found";

    /**
     * Codes for {@link KTUserInfos#setGender(int)}.
     */
    public static final int KTUSER_PROFILE_GENDER_MALE = 1;

    public static final int KTUSER_PROFILE_GENDER_FEMALE = 2;

    public static final int KTUSER_PROFILE_GENDER_OTHER = 3;

    /**
     * Default for gender; setGender stores any int without checking it against these codes.
     */
    public static final int KTUSER_PROFILE_GENDER_NA = 0;

    /**
     * Codes for {@link KTUserInfos#setMaritalStatus(int)}.
     */
    public static final int KTUSER_PROFILE_MARITAL_STATUS_SINGLE = 1;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_IN_RELATIONSHIP = 2;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_ENGAGED = 3;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_MARRIED = 4;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_COMPLICATED = 5;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_OPEN_RELATIONSHIP = 6;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_WIDOWED = 7;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_SEPARATED = 8;

    public static final int KTUSER_PROFILE_MARITAL_STATUS_DIVORCED = 9;

    /**
     * Default for maritalStatus; setMaritalStatus does not check its argument against these codes
     * either.
     */
    public static final int KTUSER_PROFILE_MARITAL_STATUS_NA = 0;

    /**
     * These fields are package-private so event classes in this package read them directly; init
     * fills deviceId through appName, and KTStatTracker sets uuid right after init.
     */
    int deviceId;

    String domain;

    int appId;

    String appName;

    String appVersion;

    String model;

    String osVersion;

    String lang;

    String countryLang;

    String compVersion;

    String platformName;

    String uuid;

    int gender = KTUSER_PROFILE_GENDER_NA;

    /**
     * Stays -1 until setBirthday is called; the setter stores its value unchanged.
     */
    long birthday = -1;

    String city;

    String country;

    int maritalStatus = KTUSER_PROFILE_MARITAL_STATUS_NA;

    String state;

    /**
     * Package-private, so code outside the package reaches the profile only through getProfile,
     * which the tracker and KTXitiEvent both use.
     */
    KTUserInfos() {
    }

    public static KTUserInfos getProfile() {
        // Created on the first call; later calls return that same object, so values from init
        // persist between events.
        if (mProfile == null)
            mProfile = new KTUserInfos();
        return mProfile;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * @param gender the gender to set
     */
    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * @param birthday the birthday to set
     */
    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    /**
     * @param city the city to set
     */
    public void setCity(String city) {
        try {
            String processedCity = city;
            // A null city makes toLowerCase throw; the catch below logs it and the previous city
            // stays in place.
            processedCity = KTString.removeAccent(processedCity.toLowerCase());
            processedCity = KTBase64.encode(processedCity);
            processedCity = KTRot13.rot13Encode(processedCity);

            this.city = processedCity;

        } catch (Exception e) {
            // this.city is assigned only after every step succeeds, so any failure leaves the old
            // value.
            Log.e(TAG, "URL encoding failed for : " + city, e);

        }
    }

    /**
     * @param country the country to set
     */
    public void setCountry(String country) {
        try {
            String processedCountry = country;
            // Same lowercase, accent, Base64 and rot13 chain as setCity, with the same
            // keep-old-value behavior on failure.
            processedCountry = KTString.removeAccent(processedCountry.toLowerCase());
            processedCountry = KTBase64.encode(processedCountry);
            processedCountry = KTRot13.rot13Encode(processedCountry);

            this.country = processedCountry;

        } catch (Exception e) {
            Log.e(TAG, "URL encoding failed for : " + country, e);

        }
    }

    /**
     * @param state the state to set
     */
    public void setState(String state) {
        try {
            String processedState = state;
            // Same chain as setCity; a null state is logged and ignored.
            processedState = KTString.removeAccent(processedState.toLowerCase());

            processedState = KTBase64.encode(processedState);
            processedState = KTRot13.rot13Encode(processedState);
            this.state = processedState;

        } catch (Exception e) {
            Log.e(TAG, "URL encoding failed for : " + state, e);

        }
    }

    /**
     * @param maritalStatus the maritalStatus to set
     */
    public void setMaritalStatus(int maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    void init(Context ctx, int appId, String domain, String componentVersion, int deviceId,
              String plateformName, String appName)

    {

        // With a null context nothing is stored, so the profile keeps its earlier values.
        if (ctx != null) {

            this.appId = appId;

            this.domain = domain;

            PackageInfo pi = null;
            try {
                // Reads the versionName of this app's own package; flags 0 asks for no extra
                // package data.
                pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);

                if (pi != null)
                    appVersion = pi.versionName;

            } catch (PackageManager.NameNotFoundException e) {
                appVersion = APP_VERSION_NOT_FOUND;

                if (debugMode)
                    Log.d(TAG, "No App version found");
            }

            // The found version and the Not_Found fallback both go through the same accent and
            // separator normalization.
            appVersion = KTString.removeAccent(appVersion);

            appVersion = KTParamEncoder.replaceDashAndSpaceByUnderscore(appVersion);

            this.model = Build.MODEL;

            model = KTString.removeAccent(model);

            model = KTParamEncoder.replaceDashAndSpaceByUnderscore(model);

            // model and osVersion also get KTParamEncoder.encode after normalization; appVersion
            // does not.
            model = KTParamEncoder.encode(model);

            this.osVersion = Build.VERSION.RELEASE;

            osVersion = KTString.removeAccent(osVersion);

            osVersion = KTParamEncoder.replaceDashAndSpaceByUnderscore(osVersion);

            osVersion = KTParamEncoder.encode(osVersion);

            // Language and country come from the default locale at init time; a later locale
            // change shows up only after the next init.
            Locale locale = Locale.getDefault();
            lang = locale.getLanguage();
            countryLang = locale.getCountry();

            this.compVersion = componentVersion;

            this.deviceId = deviceId;

            // KTStatTracker passes its constant "android" here.
            platformName = plateformName;

            this.appName = appName;

        }
    }
}
