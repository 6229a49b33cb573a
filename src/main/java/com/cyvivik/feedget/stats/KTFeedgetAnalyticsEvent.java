/*
 * Builds the tracking GET URL for one analytics event when it is constructed, and stores it in
 * mRequest. The URL is a cached base followed by '&'-joined key=value pairs. User, version, OS,
 * component and device fields are always sent. The action name is sent only when given, and
 * carrier code and operator name only on a carrier connection. Profile fields are sent only when
 * set. Free-text values are URL-encoded as UTF-8; if that encoding fails, the raw value is
 * appended instead.
 */
package com.cyvivik.feedget.stats;

import android.util.Log;

import com.cyvivik.feedget.utility.KTNetworkUtils;
import com.cyvivik.feedget.utility.KTString;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KTFeedgetAnalyticsEvent extends KTEvent {
	private static final String FG_A_URL = "http://tracker.analytics.example/%s-%s-%s-%s-%s.gif?";

	// index for params
	private static final String FG_A_USER_ID = "userID";
	private static final String FG_A_COMP_VERSION = "ver";
	private static final String FG_A_MARITAL_STATUS = "ms";
	private static final String FG_A_STATE = "st";
	private static final String FG_A_CITY = "ct";
	private static final String FG_A_COUNTRY = "cn";
	private static final String FG_A_BIRTHDAY = "bd";
	private static final String FG_A_GENDER = "g";
	private static final String FG_A_APP_VERSION = "va";
	private static final String FG_A_OS_VERSION = "vo";
	private static final String FG_A_GPS_LAT = "lat";
	private static final String FG_A_GPS_LON = "long";
	private static final String FG_A_DEVICE_ID = "devID";
	private static final String FG_A_ACTION_NAME = "a";
	private static final String FG_A_ACTION_TYPE = "ty";
	private static final String FG_A_TIMESTAMP = "t";
	private static final String FG_A_NETWORK_CONN = "con";
	private static final String FG_A_MNC = "mnc";
	private static final String FG_A_NETWORK_NAME = "opName";

	/**
	 * Base URL shared by all instances. It is built on the first getBaseURL call and never
	 * rebuilt, so later profile changes to platform, app id, language, country language or model
	 * never reach it.
	 */
	protected static String mBaseURL;

	// in seconds
	public KTFeedgetAnalyticsEvent(long argEventId, int argNetworkConn, long argTimestamp,
			int actionType, String actionName, 
			String argMNC, String argOpName) {
		super(argEventId);
		mTimestamp = argTimestamp;
		StringBuilder sb = new StringBuilder();
		// The base already ends with '?', so the first parameter follows with no '&'.
		sb.append(getBaseURL());

		KTUserInfos userProfile = KTUserInfos.getProfile();

		sb.append(FG_A_USER_ID);
		sb.append(EQUAL_CHAR);
		// uuid, compVersion and deviceId are appended as they are, without URL encoding.
		sb.append(userProfile.uuid);

		// appVersion
		sb.append(AND_CHAR);
		sb.append(FG_A_APP_VERSION);
		sb.append(EQUAL_CHAR);
		// Seeding val with the raw value means a failed encode still appends something: the
		// unencoded text.
		String val = userProfile.appVersion;
		try {
			val = URLEncoder.encode(userProfile.appVersion, UTF8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "error encoding FA appVersion", e);
		}
		sb.append(val);

		// OSVersion
		sb.append(AND_CHAR);
		sb.append(FG_A_OS_VERSION);
		sb.append(EQUAL_CHAR);
		val = userProfile.osVersion;
		try {
			val = URLEncoder.encode(userProfile.osVersion, UTF8);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "error encoding FA osVersion", e);
		}
		sb.append(val);

		// component version
		sb.append(AND_CHAR);
		sb.append(FG_A_COMP_VERSION);
		sb.append(EQUAL_CHAR);
		sb.append(userProfile.compVersion);
		
		sb.append(AND_CHAR);
		sb.append(FG_A_DEVICE_ID);
		sb.append(EQUAL_CHAR);
		sb.append(userProfile.deviceId);

		// action name
		if (actionName != null) {
			// The name passes through KTParamEncoder.replaceDashAndSpaceByUnderscore, then
			// KTString.removeAccent, then KTParamEncoder.encode, in that order; a null name drops
			// the whole 'a' pair.
			actionName = KTParamEncoder
					.replaceDashAndSpaceByUnderscore(actionName);
			actionName = KTParamEncoder.encode(KTString.removeAccent(actionName));

			sb.append(AND_CHAR);
			sb.append(FG_A_ACTION_NAME);
			sb.append(EQUAL_CHAR);
			sb.append(actionName);
		}

		// action type
		sb.append(AND_CHAR);
		sb.append(FG_A_ACTION_TYPE);
		sb.append(EQUAL_CHAR);
		sb.append(actionType);

		// timestamp
		sb.append(AND_CHAR);
		sb.append(FG_A_TIMESTAMP);
		sb.append(EQUAL_CHAR);
		sb.append(argTimestamp);

		// connexion
		sb.append(AND_CHAR);
		sb.append(FG_A_NETWORK_CONN);
		sb.append(EQUAL_CHAR);
		sb.append(argNetworkConn);

		// Carrier details are sent only for KTNetworkUtils.CONNECTION_CARRIER, and each one only
		// when non-null and non-empty; other connection types send just 'con'.
		if (argNetworkConn == KTNetworkUtils.CONNECTION_CARRIER) {
			if(argMNC != null && argMNC.length() > 0){
				// MNC
				sb.append(AND_CHAR);
				sb.append(FG_A_MNC);
				sb.append(EQUAL_CHAR);
				sb.append(argMNC);
			}
			
			if(argOpName != null && argOpName.length() > 0){
				// Operator network Name
				argOpName = KTString.removeAccent(argOpName.replace(" ", "_"));
				sb.append(AND_CHAR);
				sb.append(FG_A_NETWORK_NAME);
				sb.append(EQUAL_CHAR);
				try {
					argOpName = URLEncoder.encode(argOpName, UTF8);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "error encoding FA operatorName", e);
				}
				sb.append(argOpName);
			}
		}

		// gender
		if (userProfile.gender != KTUserInfos.KTUSER_PROFILE_GENDER_NA) {
			sb.append(AND_CHAR);
			sb.append(FG_A_GENDER);
			sb.append(EQUAL_CHAR);
			sb.append(userProfile.gender);
		}

		// birthday
		if (userProfile.birthday != -1L) {
			sb.append(AND_CHAR);
			sb.append(FG_A_BIRTHDAY);
			sb.append(EQUAL_CHAR);
			sb.append(userProfile.birthday);
		}

		// city
		if (userProfile.city != null) {
			sb.append(AND_CHAR);
			sb.append(FG_A_CITY);
			sb.append(EQUAL_CHAR);
			val = userProfile.city;
			try {
				val = URLEncoder.encode(userProfile.city, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA city", e);
			}
			sb.append(val);
		}

		// country
		if (userProfile.country != null) {
			sb.append(AND_CHAR);
			sb.append(FG_A_COUNTRY);
			sb.append(EQUAL_CHAR);
			val = userProfile.country;
			try {
				val = URLEncoder.encode(userProfile.country, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA country", e);
			}
			sb.append(val);
		}

		// state
		if (userProfile.state != null) {
			sb.append(AND_CHAR);
			sb.append(FG_A_STATE);
			sb.append(EQUAL_CHAR);
			val = userProfile.state;
			try {
				val = URLEncoder.encode(userProfile.state, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA state", e);
			}
			sb.append(val);
		}

		// marital status
		if (userProfile.maritalStatus != KTUserInfos.KTUSER_PROFILE_MARITAL_STATUS_NA) {
			sb.append(AND_CHAR);
			sb.append(FG_A_MARITAL_STATUS);
			sb.append(EQUAL_CHAR);
			sb.append(userProfile.maritalStatus);
		}

		// Example: actionType 7, timestamp 1234, a non-carrier connection and no optional profile
		// fields give base + 'userID=…&va=…&vo=…&ver=…&devID=…&ty=7&t=1234&con=…', with '&a=…'
		// before '&ty' when a name is given.
		mRequest = sb.toString();
	}

	@Override
	protected String getBaseURL() {
		// The five values fill FG_A_URL's '%s' slots in this order: platform name, app id,
		// language, country language, model; the app id is not encoded.
		if (mBaseURL == null) {
			// platform name
			KTUserInfos userProfile = KTUserInfos.getProfile();
			String platformName = userProfile.platformName;
			try {
				platformName = URLEncoder.encode(userProfile.platformName, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA platformName", e);
			}
			String lang = userProfile.lang;
			try {
				lang = URLEncoder.encode(userProfile.lang, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA lang", e);
			}
			String countryLang = userProfile.countryLang;
			try {
				countryLang = URLEncoder.encode(userProfile.countryLang, UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA countryLang", e);
			}
			String model = userProfile.model;
			try {
				// The model goes through KTParamEncoder.replaceDashAndSpaceByUnderscore before
				// encoding; if encoding fails, the raw model is used without that step.
				model = URLEncoder.encode(KTParamEncoder.replaceDashAndSpaceByUnderscore(userProfile.model), UTF8);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "error encoding FA model", e);
			}

			mBaseURL = String.format(FG_A_URL, platformName, userProfile.appId, lang,
					countryLang, model);

			if (debugMode) {
				Log.d(TAG, "Base FA URL" + mBaseURL);
			}
		}
		return mBaseURL;
	}
}
