package com.dalririo.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the tables, selection and grouping of one query, update or delete step by step; every
 * setter returns the builder so calls can be chained.
 */
public class KTSelectionBuilder {
	private static final String TAG = "KTSelectionBuilder";
	private static final boolean DEBUG_MODE = false;

	private static final String WHERE = " WHERE ";
	private static final String LIMIT = " LIMIT ";

	private ArrayList<String> mTables = Lists.newArrayList();
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = Lists.newArrayList();
	private String mGroupBy = null;

	/**
	 * Adds a table; several tables are joined with ", ". The text may carry its own WHERE, which
	 * the clauses given to where() are then ANDed onto.
	 */
	public KTSelectionBuilder table(String table) {
		mTables.add(table);
		return this;
	}

	/**
	 * ANDs a clause onto the selection and collects its arguments. A null or empty clause is
	 * ignored.
	 */
	public KTSelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}

		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		mSelection.append("(").append(selection).append(")");

		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	public KTSelectionBuilder groupBy(String groupBy) {
		mGroupBy = groupBy;
		return this;
	}

	/**
	 * Runs the query. A null projection means all columns; an orderBy ending in "LIMIT n" has
	 * that part split off into the limit.
	 */
	public Cursor query(SQLiteDatabase db, String[] projection, String orderBy) {
		String limit = null;
		if (orderBy != null) {
			int idx = orderBy.lastIndexOf(LIMIT);
			if (idx != -1) {
				limit = orderBy.substring(idx + LIMIT.length()).trim();
				orderBy = orderBy.substring(0, idx).trim();
			}
		}

		String table = TextUtils.join(", ", mTables);
		String selection = getSelection();
		if (table.contains(WHERE) && selection != null) {
			// The table text already has its WHERE, so the selection is ANDed onto it
			table = table + " AND " + selection;
			selection = null;
		}

		if (DEBUG_MODE) Log.d(TAG, "query(table=" + table + ", selection=" + selection + ", args="
				+ mSelectionArgs + ", groupBy=" + mGroupBy + ", orderBy=" + orderBy + ", limit=" + limit + ")");

		return db.query(table, projection, selection, getSelectionArgs(), mGroupBy, null, orderBy, limit);
	}

	/**
	 * Updates the rows of the first table that match the selection.
	 */
	public int update(SQLiteDatabase db, ContentValues values) {
		if (DEBUG_MODE) Log.d(TAG, "update(table=" + mTables.get(0) + ", selection=" + getSelection() + ")");
		return db.update(mTables.get(0), values, getSelection(), getSelectionArgs());
	}

	/**
	 * Deletes the rows of the first table that match the selection.
	 */
	public int delete(SQLiteDatabase db) {
		if (DEBUG_MODE) Log.d(TAG, "delete(table=" + mTables.get(0) + ", selection=" + getSelection() + ")");
		return db.delete(mTables.get(0), getSelection(), getSelectionArgs());
	}

	private String getSelection() {
		return mSelection.length() > 0 ? mSelection.toString() : null;
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}
}
