package com.cyvivik.feedget.stats;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The installation id: a random UUID made on first use and kept in the file INSTALLATION of
 * getFilesDir(), so it lasts until the application data is cleared.
 */
public class KTInstallationUtils {

	private static final String TAG = "KTInstallationUtils";

	private static final String INSTALLATION = "INSTALLATION";

	private static boolean sInstalled = false;

	/**
	 * Reads the id from its file, made on the first call of the installation.
	 */
	public static synchronized String getUUID(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		sInstalled = installation.exists();
		try {
			if (!sInstalled) {
				writeInstallationFile(installation);
			}
			return readInstallationFile(installation);
		} catch (IOException e) {
			Log.e(TAG, "Error with the installation file", e);
			return null;
		}
	}

	/**
	 * True when the id already existed when getUUID last ran.
	 */
	public static synchronized boolean isInstalled() {
		return sInstalled;
	}

	private static String readInstallationFile(File installation) throws IOException {
		FileInputStream in = new FileInputStream(installation);
		try {
			byte[] bytes = new byte[(int) installation.length()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			return new String(bytes, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
