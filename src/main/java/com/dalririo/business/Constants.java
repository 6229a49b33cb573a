/*
 * Holds one process-wide ImageChecker that is built lazily. checkConstants creates it from a
 * Context only while the field is null. Parse or I/O failures are logged and leave it null, so a
 * later call tries again. clearConstants drops the checker so the next check rebuilds it.
 */
package com.dalririo.business;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * Constants class
 */
public class Constants {
	public static ImageChecker checker;

	private static final String TAG = Constants.class.getSimpleName();
	
	/*
	 * Checks and initializes constants
	 */
	public static void checkConstants(Context ctx) {
		if(checker == null) {
			try {
				checker = new ImageChecker(ctx);
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Error when creating checker", e);
			} catch (SAXException e) {
				Log.e(TAG, "Error when creating checker", e);
			} catch (IOException e) {
				Log.e(TAG, "Error when creating checker", e);
			}
		}
	}
	
	/*
	 * Clears constant values to null
	 */
	public void clearConstants() {
		checker = null;
	}
}
