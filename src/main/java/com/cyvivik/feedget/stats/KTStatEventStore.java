package com.cyvivik.feedget.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * @brief Stores pending stat events in a local SQLite database.
 */
class KTStatEventStore {

    /**
     * @return Number of events that are stored. If the count fails, this method returns 0.
     */
    int getNumStoredEvents() {
        if (debugMode) Log.d(TAG, "getNumStoredEvents()");
        int nbEvents = 0;
        try {
            // The count statement is compiled once on the readable database and reused by later
            // calls.
            if (mCompiledCountStatement == null) {
                SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
                mCompiledCountStatement = database.compileStatement(REQUEST_SELECT_COUNT);
            }
            nbEvents = (int) mCompiledCountStatement.simpleQueryForLong();
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        }
        return nbEvents;
    }

    /**
     * Peeks events from the store. They should not be removed from the store.
     * 
     * @param maxEvents
     *            The number of events to peek.
     * @return A list of events. If the query fails, this method returns an empty array.
     */
    KTEvent[] peekEvents(int maxEvents) {
        if (debugMode) Log.d(TAG, "peekEvents(int i)");
        ArrayList<KTEvent> events = new ArrayList<KTEvent>();
        Cursor cursor = null;
        SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        try {
            // Ordered by event_id ascending, so the oldest events come first; maxEvents becomes
            // the SQL LIMIT.
            cursor = database.query(ST_EVENTS, null, null, null, null,
                    null, ST_EVENT_ID, Integer.toString(maxEvents));

            while (cursor.moveToNext()) {
                // Columns 0 and 1 are event_id and request, by the column order in onCreate. The
                // timestamp is not read back, so peeked events carry 0.
                KTEvent event = new KTEvent(cursor.getLong(0), cursor.getString(1));
                cursor.getLong(cursor.getColumnIndex(ST_EVENT_ID));
                events.add(event);
            }

        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
            // Any SQLite error discards the rows already read and yields an empty array.
            events = new ArrayList<KTEvent>();
        } catch (Exception e) {
            // keep the events read so far
        } finally {
            try {
                // Errors while closing the cursor are ignored.
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        }
        return events.toArray(new KTEvent[events.size()]);
    }

    /**
     * Peeks events from the store. They should not be removed from the store.
     * Retrieves up to 1000 events.
     * 
     * @return A list of events. If the query fails, this method returns an empty array.
     */
    KTEvent[] peekEvents() {
        return peekEvents(MAX_EVENTS);
    }

    /**
     * Puts an event in the store.
     * 
     * @param event
     *            Event to put in the store.
     */
    void putEvent(KTEvent event) {
        if (debugMode) Log.d(TAG, "putEvent(Event event)");
        // A full store drops the new event; only the in-memory count is checked, against 1000.
        if (mNumStoredEvents >= MAX_EVENTS) {
            Log.w(TAG, "Store full. Not storing last event.");
            return;
        }

        SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
        database.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(REQUEST, event.getRequest());
        values.put(TIMESTAMP, event.getTimestamp());
        try {
            long rowId = database.insert(ST_EVENTS,
                    EVENT_ID, values);

            if (rowId != -1) {
                mNumStoredEvents++;
                // Reads the highest event_id only for the debug log below.
                Cursor cursor = database.query(ST_EVENTS, new String[] {
                    EVENT_ID}, null, null, null, null,
                        ST_SQL_EVENT_ID_DESC, null);
                cursor.moveToPosition(0);
                long val = cursor.getLong(0);
                if (debugMode) Log.d(TAG, "putEvent : " + ST_SQL_ROW_ID + rowId + ST_SQL_EVENT_ID + val);
                cursor.close();
                // The insert is committed only if this point is reached; otherwise endTransaction
                // rolls it back.
                database.setTransactionSuccessful();
            } else {
                Log.d(TAG, "Error when attempting to add event to database.");
            }

        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        } catch (Exception e) {
            // transaction is rolled back below
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes all events older than the given age from the store.
     * 
     * @param ageInSeconds
     *            Age in seconds beyond which events are deleted.
     */
    void deleteEventsOlderThan(long ageInSeconds) {

        if (debugMode) Log.d(TAG, "deleteEventsOlderThan(int seconds)");

        // Cutoff in seconds: with now = 1,000,000 and an age of 86,400, rows with timestamp <=
        // 913,600 are deleted. Rows with a NULL timestamp never match.
        long ts = new GregorianCalendar().getTimeInMillis() / 1000;
        ts -= ageInSeconds;

        String deleteQuery = ST_TIMESTAMP_ID_INF_EQUALS + ts;
        try {
            SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
            int nbItemDeleted = database.delete(ST_EVENTS, deleteQuery, null);
            if (debugMode) Log.d(TAG, "nbItemDeleted:" + nbItemDeleted);
            if (nbItemDeleted != 0) {
                // Keeps the in-memory count in step with the rows removed.
                mNumStoredEvents -= nbItemDeleted;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Deletes an event from the store.
     * 
     * @param eventId
     *            ID of the event that we want to delete.
     */
    void deleteEvent(long eventId) {
        if (debugMode) Log.d(TAG, "deleteEvent(long l)");
        String deleteQuery = ST_EVENT_ID_EQUAL + eventId;
        try {
            SQLiteDatabase database = mDatabaseHelper.getWritableDatabase();
            int nbItemDeleted = database.delete(ST_EVENTS, deleteQuery, null);
            // event_id is the primary key, so at most one row is deleted.
            if (nbItemDeleted != 0) {
                mNumStoredEvents--;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        }
    }

    int getStoreId() {
        return mStoreId;
    }

    private static final String TAG = "KTStatEventStore";
    private static final String TIMESTAMP = "timestamp";
    private static final String REQUEST = "request";
    private static final String EVENT_ID = "event_id";

    static boolean debugMode = false;

    private static final int MAX_EVENTS = 1000;
    private static final String REQUEST_SELECT_COUNT = "SELECT COUNT(*) from events";
    private static final String ST_EVENT_ID_EQUAL = EVENT_ID + "=";
    private static final String ST_TIMESTAMP_ID_INF_EQUALS = TIMESTAMP + "<=";
    private static final String ST_SQL_EVENT_ID_DESC = EVENT_ID + " DESC";
    private static final String ST_SQL_EVENT_ID = ", Event ID: ";
    private static final String ST_SQL_ROW_ID = "Row ID: ";
    private static final String ST_EVENTS = "events";
    private static final String ST_TIMESTAMP = "timestamp";
    private static final String ST_EVENT_ID = "event_id";
    private static final String ST_REQUEST = "request";

    /**
     * Counts rows added or removed through this instance. It starts at 0, is not loaded from the
     * table, and is what putEvent checks against MAX_EVENTS.
     */
    private int mNumStoredEvents;
    private SQLiteStatement mCompiledCountStatement = null;
    private DataBaseHelper mDatabaseHelper;
    private int mStoreId;

    /**
     * @brief Create a new store and initialize the database if needed.
     * @param dataBaseHelper
     *            Helper giving access to the database.
     */
    KTStatEventStore(DataBaseHelper dataBaseHelper) {
        // init data base if needed
        mDatabaseHelper = dataBaseHelper;
        SQLiteDatabase database;
        try {
            // Opening once runs onCreate or onUpgrade as needed; the database is closed right
            // after and reopened on demand.
            database = mDatabaseHelper.getWritableDatabase();
            database.close();
        } catch (SQLiteException e) {
            Log.e(TAG, e.toString());
        }
        mNumStoredEvents = getNumStoredEvents();
    }

    /**
     * @brief Closes the store
     */
    void closeDataBase() {
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }
    }

    /**
     * Manages the creation and updating of the database.
     */
    static class DataBaseHelper extends SQLiteOpenHelper {

        /**
         * Raising this needs a matching branch in onUpgrade.
         */
        private static final int DATABASE_VERSION = 2;
        private static final int INITIAL_VERSION = 1;
        private static final int ADDING_CLEAN_VERSION = 2;
        private static final String DATABASE_NAME = "feedget_analytics.db";

        /*
         * Constructor for the DataBaseHelper
         */
        public DataBaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public DataBaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        /*
         * OnCreate for DataBaseHelper. Creates all tables
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            if (debugMode) Log.d(TAG, "onCreate");
            // AUTOINCREMENT keeps ids from being reused, so id order is insertion order. SQLite
            // does not enforce the 512 length of CHAR(512).
            String create = "CREATE TABLE " + ST_EVENTS
                    + " ("
                    + String.format(" '%s' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,", EVENT_ID)
                    + String.format(" '%s' CHAR(512) NOT NULL,", REQUEST) 
                    + String.format(" '%s' INTEGER)", TIMESTAMP); 
            database.execSQL(create);
        }

        /*
         * OnUpgrade for DataBaseHelper. Adds the timestamp column when upgrading from the initial version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (debugMode) Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will not destroy all old data");
            // Only version 1 needs a change; its existing rows get a NULL timestamp.
            if (oldVersion == INITIAL_VERSION) {
                if (debugMode) Log.d(TAG, "alter table to add column "+TIMESTAMP);
                database.execSQL("ALTER TABLE " + ST_EVENTS
                        + " ADD COLUMN "+String.format(" '%s' INTEGER", TIMESTAMP)); 
            }

        }
    }
}
