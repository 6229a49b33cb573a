/*
 * Serves a prebuilt SQLite file kept in the app's database directory instead of building a schema,
 * so onCreate and onUpgrade do nothing. copyDataBase fills that file from an asset or a file path,
 * copyDataBaseToSD writes it out to another path, and both set a shared existence flag when the
 * copy finishes. getReadableDatabase and getWritableDatabase first confirm the file can be opened
 * and return null if not, so on a fresh install a copy must run before the first open.
 */
package com.dalririo.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DalririoDatabase extends SQLiteOpenHelper {

	/**
	 * Names of the tables held in the copied database file; none of them is created here.
	 */
	public interface Tables {
		String CATEGORY = "CATEGORY";
		String POSITION = "POSITION";
		String USERDATA = "USERDATA";
		String POSITIONSTOCAT = "POSITIONSTOCAT";
		String LOCALENAME = "LOCALENAME";
	}

	/**
	 * Pieces for building a statement such as DROP TABLE IF EXISTS CATEGORY; where SQL_COMA
	 * supplies the closing semicolon.
	 */
	protected static final String SQL_DROP_TABLE_IF_EXISTS = "DROP TABLE IF EXISTS ";
	protected static final String SQL_COMA = ";";

	private Context mContext;

	private static SQLiteDatabase mDb;
	private static boolean DEBUG_MODE = false;
	private static String TAG = "DalririoDatabase";
	/**
	 * Remembers a successful existence check or copy, so later get calls skip reopening the file;
	 * nothing here sets it back to false.
	 */
	private boolean mDataBaseExist = false;

	public static String DATABASE_NAME = "dalririo.db";
	public static int DATABASE_VERSION = 1;

	public DalririoDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		if (DEBUG_MODE)
			Log.d(TAG, "DalririoDatabase(context)");
	}

	/**
	 * Lets a subclass choose the helper's name and version, while the check and both copies still
	 * work on the file named DATABASE_NAME.
	 */
	protected DalririoDatabase(Context context, String databaseName,
			int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
		mContext = context;
		if (DEBUG_MODE)
			Log.d(TAG, "DalririoDatabase(context,databaseName,databaseVersion)");
	}

	/**
	 * Empty because the tables come from the copied file, and the get methods below refuse to open
	 * before that file exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Opens the file read-only purely as a probe: a SQLiteException, for example a missing file,
	 * gives false; otherwise the handle is closed at once and true is returned.
	 */
	private boolean checkDataBase() {

		if (DEBUG_MODE) {
			Log.d(TAG, "checkDataBase()");
			Log.d(TAG, "mContext.getFilesDir()="+mContext.getFilesDir());
		}

		SQLiteDatabase checkDB = null;
		boolean close = false;

		try {
			String mydbPath = mContext.getDatabasePath(DATABASE_NAME)
					.getAbsolutePath();
			checkDB = SQLiteDatabase.openDatabase(mydbPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			close = true;
			return false;
		} finally {
			if (close && checkDB != null)
				checkDB.close();
		}
		if (checkDB != null) {
			checkDB.close();
		}

		return (checkDB != null) ? true : false;
	}

	public void copyDataBaseToSD(String pathDb) {
		if (DEBUG_MODE)
			Log.i(TAG, "copyDataBaseToSD(pathDb=[" + pathDb + "])");

		try {
			// Source is the app's own database, destination is pathDb
			String dbFileName = mContext.getDatabasePath(DATABASE_NAME)
					.getAbsolutePath();
			BufferedInputStream input = new BufferedInputStream(
					new FileInputStream(dbFileName), 1024);
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(pathDb), 1024);
			byte[] buf = new byte[1024];
			int len;

			if (DEBUG_MODE) {
				Log.d(TAG, "Begenning copy to " + dbFileName + " from "
						+ pathDb);
			}
			// read returns -1 at end of stream, so the > 0 test ends the loop; the last chunk may
			// be shorter than 1024 bytes, hence writing only len bytes.
			while ((len = input.read(buf)) > 0) {

				if (DEBUG_MODE)
					Log.d(TAG, "Copy " + len + " byte...");
				out.write(buf, 0, len);
			}
			if (DEBUG_MODE)
				Log.d(TAG, "Copy ending");
			input.close();
			out.flush();
			out.close();
			// Reached only after every byte is written and both streams are closed; an IOException
			// skips it and is only printed, so the caller gets no error.
			mDataBaseExist = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (DEBUG_MODE)
			Log.i(TAG, "Ending database copy procedure");
	}

	public void copyDataBase(String pathDb, boolean asset) {
		if (DEBUG_MODE)
			Log.i(TAG, "copyDataBase(pathDb=[" + pathDb + "])");

		try {
			BufferedInputStream input = null;
			// With asset true, pathDb names an entry in the app's assets read through
			// AssetManager; otherwise it is a file system path.
			if (asset) {
				if (DEBUG_MODE)
					Log.i(TAG, "Copy database from asset file="+pathDb);
				AssetManager asm = mContext.getAssets();
				input = new BufferedInputStream(asm.open(pathDb), 1024);
			} else {
				if (DEBUG_MODE)
					Log.i(TAG, "Copy database from file="+pathDb);
				input = new BufferedInputStream(new FileInputStream(pathDb), 1024);
			}

			String outFileName = mContext.getDatabasePath(DATABASE_NAME)
					.getAbsolutePath();
			
			if (DEBUG_MODE) {
				Log.d(TAG, "Prepare copy to " + outFileName + " from "+ pathDb);
			}
			// FileOutputStream replaces any existing content of the database file with the copied
			// bytes.
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(outFileName), 1024);
			byte[] buf = new byte[1024];
			int len;

			if (DEBUG_MODE) {
				Log.d(TAG, "Begenning copy to " + outFileName + " from "
						+ pathDb);
			}
			while ((len = input.read(buf)) > 0) {

				if (DEBUG_MODE)
					Log.d(TAG, "Copy " + len + " byte...");
				out.write(buf, 0, len);
			}
			if (DEBUG_MODE)
				Log.d(TAG, "Copy ending");
			input.close();
			out.flush();
			out.close();
			mDataBaseExist = true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (DEBUG_MODE)
			Log.i(TAG, "Ending database copy procedure");
	}

	@Override
	public synchronized void close() {
		if (DEBUG_MODE)
			Log.d(TAG, "close()");
		if (mDb != null) {
			mDb.close();
		}
		// mDb is closed first, then super.close() closes the helper's own connection.
		super.close();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (DEBUG_MODE)
			Log.d(TAG, "onOpen()-Database version : " + db.getVersion());
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		// On a fresh install with no copy made, checkDataBase returns false and null comes back,
		// so callers must handle null.
		if (!mDataBaseExist) {
			if (!checkDataBase()) {
				return null;
			} else {
				mDataBaseExist = true;
			}
		}
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		// Same guard as for reads: null until the file can be opened.
		if (!mDataBaseExist) {
			if (!checkDataBase()) {
				return null;
			} else {
				mDataBaseExist = true;
			}
		}
		return super.getWritableDatabase();
	}

}
