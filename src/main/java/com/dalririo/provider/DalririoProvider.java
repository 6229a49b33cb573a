/*
 * Serves a SQLite database of positions, categories, locale names and user data through Android
 * content URIs, and can also swap or export the database file. Each URI is matched to an integer
 * code once, and query, update and delete switch on that code. Most cases go to one of two builder
 * factories, which turn the code into table names and join conditions on a KTSelectionBuilder. The
 * URI matcher and the DalririoDatabase helper are static fields set in onCreate, so they are
 * shared by every instance of this provider and by callers of getOpenHelper.
 */
package com.dalririo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dalririo.provider.DalririoContract.TBLCategoryWithLocale;
import com.dalririo.provider.DalririoContract.TBLPosition;
import com.dalririo.provider.DalririoContract.TBLPositionWithCategoryWithLocale;
import com.dalririo.provider.DalririoContract.TBLPositionWithLocale;
import com.dalririo.provider.DalririoContract.TBLPositionWithUserData;
import com.dalririo.provider.DalririoContract.TBLPositionWithUserDataWithLocale;
import com.dalririo.provider.DalririoContract.TBLPositionsToCat;
import com.dalririo.provider.DalririoContract.TBLUserData;
import com.dalririo.provider.DalririoContract.TBLUserDataWithLocale;
import com.dalririo.utils.KTSelectionBuilder;

import java.util.Arrays;

public class DalririoProvider extends ContentProvider {
	private static final String TAG = "DalririoProvider";
	/**
	 * Logging guard read at each call site, so changing it takes effect on the next log check; set
	 * it before onCreate to see the matcher build logged.
	 */
	public static boolean DEBUG_MODE = false;

	protected SqliteDatabaseAdapter mDBAdapter;

	/**
	 * Match codes returned by mUriMatcher and compared in every switch: 1xx codes are plain tables
	 * and their single-key forms, 2xx codes join tables filtered by locale or key, and 3xx codes
	 * are special actions and aggregates. Each value must stay unique, or two URIs would reach the
	 * same branch.
	 */
	private static final int LOCALENAME = 100;
	private static final int LOCALENAME_ID = 101;

	private static final int POSITIONSTOCAT = 110;

	private static final int POSITION = 120;
	private static final int POSITION_ID = 121;

	private static final int CATEGORY = 130;
	private static final int CATEGORY_ID = 131;

	private static final int USERDATA = 140;
	private static final int USERDATA_ID = 141;

	private static final int CATEGORY_WITH_LOCALE = 201;
	private static final int POSITION_WITH_LOCALE = 202;
	private static final int POSITION_WITH_LOCALE_ID = 203;
	private static final int POSITION_WITH_USERDATA = 204;
	private static final int POSITION_WITH_LOCALE_WITH_USERDATA = 205;
	private static final int POSITION_WITH_LOCALE_WITH_USERDATA_ID = 206;
	private static final int USERDATA_WITH_LOCALE = 207;
	private static final int USERDATA_WITH_LOCALE_ID = 208;
	private static final int POSITION_WITH_CATEGORY_WITH_LOCALENAME = 209;
	private static final int DATABASE_UPDATE = 301;
	private static final int GET_POSITION_NOT_SEEN = 302;
	private static final int GET_POSITION_NOT_SEEN_WITH_LOCALE = 303;
	private static final int GET_CATEGORY_POSITIONS_COUNT = 304;
	private static final int GET_DATABASE = 305;
	private static final int GET_LOCALNAME_GROUP = 306;

	/**
	 * Keys read from the ContentValues passed to update for the database_update and get_database
	 * URIs.
	 */
	public static final String PATH_DATABASE_FILE = "path_database_file";
	public static final String PATH_DATABASE_ASSET = "path_database_asset";
	/**
	 * Returned by update's default branch when no writable database could be obtained, so callers
	 * can tell it from a count of zero rows.
	 */
	public static final int ERROR_CODE = -1;
	
	/**
	 * Assigned only in onCreate; any call that matches a URI before then finds this field null.
	 */
	protected static UriMatcher mUriMatcher;

	/**
	 * Static factory method to build the URI matcher.
	 */
	protected static UriMatcher buildUriMatcher(String authority) {
		// With NO_MATCH as the root code, an unregistered path gives NO_MATCH, which no case uses,
		// so every switch sends it to a branch that throws UnsupportedOperationException.
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		if (DEBUG_MODE) Log.d(TAG, "authority=[" + authority + "]");
		
		matcher.addURI(authority, "localname", LOCALENAME);
		// A "*" stands for exactly one path segment of any text, so "localname/a" matches
		// LOCALENAME_ID but "localname/a/b" matches nothing.
		matcher.addURI(authority, "localname/*", LOCALENAME_ID);
		matcher.addURI(authority, "localname_group", GET_LOCALNAME_GROUP);

		matcher.addURI(authority, "positionstocat", POSITIONSTOCAT);

		matcher.addURI(authority, "position", POSITION);
		matcher.addURI(authority, "position/*", POSITION_ID);

		matcher.addURI(authority, "category", CATEGORY);
		matcher.addURI(authority, "category/*", CATEGORY_ID);

		matcher.addURI(authority, "userdata", USERDATA);
		matcher.addURI(authority, "userdata/*", USERDATA_ID);

		// The one or two wildcard segments in these joined paths are read back by the contract
		// helpers such as getLocale, getId and getPosition when the selection is built.
		matcher.addURI(authority, "category_with_localname/*", CATEGORY_WITH_LOCALE);
		matcher.addURI(authority, "position_with_localname/*", POSITION_WITH_LOCALE);
		matcher.addURI(authority, "position_with_localname/*/*", POSITION_WITH_LOCALE_ID);

		matcher.addURI(authority, "position_with_userdata/*", POSITION_WITH_USERDATA);

		matcher.addURI(authority, "userdata_with_localname/*", USERDATA_WITH_LOCALE);
		matcher.addURI(authority, "userdata_with_localname/*/*", USERDATA_WITH_LOCALE_ID);

		matcher.addURI(authority, "position_with_userdata_localename/*",
				POSITION_WITH_LOCALE_WITH_USERDATA);
		matcher.addURI(authority, "position_with_userdata_localename/*/*",
				POSITION_WITH_LOCALE_WITH_USERDATA_ID);
		
		matcher.addURI(authority, "position_with_category_with_localename/*/*", POSITION_WITH_CATEGORY_WITH_LOCALENAME);
		
		// Action URIs that do not name a table: update uses them to replace or export the database
		// file, and query does nothing for database_update.
		matcher.addURI(authority, "database_update", DATABASE_UPDATE);
		matcher.addURI(authority, "get_database", GET_DATABASE);

		matcher.addURI(authority, "position_not_seen", GET_POSITION_NOT_SEEN);
		matcher.addURI(authority, "position_not_seen/*", GET_POSITION_NOT_SEEN_WITH_LOCALE);

		matcher.addURI(authority, "position_to_cat_count", GET_CATEGORY_POSITIONS_COUNT);

		if (DEBUG_MODE) Log.d(TAG, "authority=[" + authority + "] added");
		return matcher;
	}

	/**
	 * Shared by all provider instances and handed out by getOpenHelper; update's database_update
	 * branch replaces it with a fresh helper.
	 */
	protected static DalririoDatabase mOpenHelper;

	@Override
	public boolean onCreate() {
		final Context context = getContext();
		
		mOpenHelper = new DalririoDatabase(context);
		// The matcher is rebuilt on every onCreate from the contract's authority, so only URIs
		// under that authority can match.
		mUriMatcher = buildUriMatcher(DalririoContract.CONTENT_AUTHORITY);
		
		return true;
	}

	@Override
	public String getType(Uri uri) {

		// Codes ending in a key or a locale mostly report a single-item type, and list codes
		// report a directory type; GET_POSITION_NOT_SEEN reuses the position directory type
		// because its rows come from the POSITION table.
		final int match = mUriMatcher.match(uri);
		switch (match) {
		case LOCALENAME:
			return "vnd.android.cursor.dir/vnd.dalririo.lname";
		case LOCALENAME_ID:
			return "vnd.android.cursor.item/vnd.dalririo.lname";
		case POSITIONSTOCAT:
			return TBLPositionsToCat.CONTENT_TYPE;
		case POSITION:
			return "vnd.android.cursor.dir/vnd.dalririo.pos";
		case POSITION_ID:
			return "vnd.android.cursor.item/vnd.dalririo.pos";
		case CATEGORY:
			return "vnd.android.cursor.dir/vnd.dalririo.cat";
		case CATEGORY_ID:
			return "vnd.android.cursor.item/vnd.dalririo.cat";
		case USERDATA:
			return "vnd.android.cursor.dir/vnd.dalririo.ud";
		case USERDATA_ID:
			return "vnd.android.cursor.item/vnd.dalririo.ud";

		case CATEGORY_WITH_LOCALE:
			return "vnd.android.cursor.item/vnd.dalririo.catwloc";
		case POSITION_WITH_LOCALE:
			return "vnd.android.cursor.dir/vnd.dalririo.poswloc";
		case POSITION_WITH_LOCALE_ID:
			return "vnd.android.cursor.item/vnd.dalririo.poswloc";
		case POSITION_WITH_USERDATA:
			return "vnd.android.cursor.item/vnd.dalririo.poswud";
		case POSITION_WITH_LOCALE_WITH_USERDATA:
			return "vnd.android.cursor.dir/vnd.dalririo.poswudwl";
		case POSITION_WITH_LOCALE_WITH_USERDATA_ID:
			return "vnd.android.cursor.item/vnd.dalririo.poswudwl";
		case USERDATA_WITH_LOCALE:
			return "vnd.android.cursor.dir/vnd.dalririo.udwln";
		case USERDATA_WITH_LOCALE_ID:
			return "vnd.android.cursor.item/vnd.dalririo.udwln";

		case POSITION_WITH_CATEGORY_WITH_LOCALENAME:
			return "vnd.android.cursor.dir/vnd.dalririo.pwxwudwl";
			
		// Other
		case GET_POSITION_NOT_SEEN:
			return "vnd.android.cursor.dir/vnd.dalririo.pos";
		case GET_POSITION_NOT_SEEN_WITH_LOCALE:
			return "vnd.android.cursor.dir/vnd.dalririo.poswloc";

		case DATABASE_UPDATE:
			return "vnd.android.cursor.dir/vnd.dalririo.dbup";

		case GET_DATABASE:
			return "vnd.android.cursor.dir/vnd.dalririo.getdb";

		case GET_CATEGORY_POSITIONS_COUNT:
			return TBLPositionsToCat.CONTENT_TYPE;
		case GET_LOCALNAME_GROUP:
			return "vnd.android.cursor.dir/vnd.dalririo.lname";

		// Reached for NO_MATCH and for any code registered above but left out of this switch.
		default:
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Synchronized, like insert, update and delete, so one instance never runs two of these at
	 * once; this matters because update can close and replace mOpenHelper.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor c = null;
		if (DEBUG_MODE) Log.d(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection)
				+ ", sortOrder=" + sortOrder + ")");

		// A writable handle is opened even for reads; if it comes back null the method returns
		// null without matching the URI.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	if (db != null) {
			// Only the default branch passes the caller's selection and selectionArgs on; the
			// three special branches build their whole filter themselves.
			final int match = mUriMatcher.match(uri);		
			switch (match) {
	        	// Leaves c null, so a query on database_update returns a null cursor.
	        	case DATABASE_UPDATE:
	        		break;
	        	// Gives one row per category: grouping POSITIONSTOCAT by CATEGORIES and counting
	        	// POSITIONS turns rows (c1,p1), (c1,p2), (c2,p3) into (c1, 2) and (c2, 1); the
	        	// caller's projection is replaced by these two columns.
	        	case GET_CATEGORY_POSITIONS_COUNT: {
	    			KTSelectionBuilder builder = new KTSelectionBuilder();
	    			builder.table("POSITIONSTOCAT").groupBy("CATEGORIES");
	    			
	            	c = builder.query(db, new String[]{"CATEGORIES", "COUNT(POSITIONS) AS nbPos"}, sortOrder);
	        	}break;
	        	case GET_POSITION_NOT_SEEN_WITH_LOCALE: {
	    			KTSelectionBuilder builder = new KTSelectionBuilder();
	    			// The locale cannot go through a ? argument here, because it ends up inside
	    			// the table text, so it is written as a quoted literal; doubling each quote
	    			// turns fr'x into fr''x. A null locale stays null, and StringBuilder then
	    			// appends the four characters null.
	    			String locale = TBLPositionWithLocale.getLocale(uri);
	    			// Escape quotes since the locale is embedded in a literal
	    			String safeLocale = locale != null ? locale.replace("'", "''") : null;
	    			
	        	    // The text handed to table() holds two tables and a WHERE clause: it keeps
	        	    // positions with no USERDATA row, joins each to its LOCALENAME row and keeps
	        	    // only the requested locale.
	        	    StringBuilder query = new StringBuilder();
	        	    query.append("POSITION").append(", ").append("LOCALENAME")
	    			     .append(" WHERE ")
	    			     .append("POSID").append(" NOT IN (SELECT ").append("POSITION_ID").append(" FROM ").append("USERDATA").append(")")
	    			     .append(" AND (").append("POSITION").append(".").append("POSID").append(" = ").append("LOCALENAME").append(".").append("POSITION").append(")")
	    			     .append(" AND (").append("LOCALENAME").append(".").append("LOCALE").append(" = '").append(safeLocale).append("')");

	        	    if (DEBUG_MODE) Log.d(TAG, query.toString());
	        	    
	        	    c = builder.table(query.toString()).query(db, projection, sortOrder);
	        	}break;
	        	// Groups LOCALENAME by LOCALE, which collapses the table to one row per distinct
	        	// locale with the caller's projection.
	        	case GET_LOCALNAME_GROUP: {
	    			KTSelectionBuilder builder = new KTSelectionBuilder();
	    			builder.table("LOCALENAME").groupBy("LOCALE");
	        	    c = builder.query(db, projection, sortOrder);
	        	}break;
	        	default: {
	            	    // Most cases are handled with simple SelectionBuilder
	            	final KTSelectionBuilder builder = buildExpandedSelection(uri, match);
	            	c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	        	}break;
	    	}
    	}

		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (DEBUG_MODE) Log.d(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");

		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final int match = mUriMatcher.match(uri);
		switch (match) {
			case USERDATA: {
				// insertOrThrow raises an SQLException on a failed insert, for example a
				// constraint violation, so a failure never reaches the return below.
				db.insertOrThrow("USERDATA", null, values);
				
				// The returned URI is keyed by the POSITION_ID value the caller supplied, not by
				// the new row id; the same key is what USERDATA_ID selections filter on.
				String position = values.getAsString("POSITION_ID");
				return TBLUserData.buildUri(position);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Returns the number of rows changed for table URIs, 0 for the two file actions, and
	 * ERROR_CODE when no database handle is available.
	 */
	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int ret = 0;
		if (DEBUG_MODE) Log.d(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");

		final int match = mUriMatcher.match(uri);
		switch (match) {
        	case DATABASE_UPDATE:
        		String pathDb_file = values.getAsString(PATH_DATABASE_FILE);
        		String pathDb_asset = values.getAsString(PATH_DATABASE_ASSET);

        		// An asset path takes priority over a file path; the boolean tells copyDataBase
        		// which of the two it was given.
        		if (pathDb_asset != null) {
            		mOpenHelper.copyDataBase(pathDb_asset, true);
        		} else if (pathDb_file != null) {
            		mOpenHelper.copyDataBase(pathDb_file, false);
        		}

        		// The helper is closed and rebuilt even when neither path was supplied, so open
        		// handles from the old helper are closed in every case; later calls then go
        		// through the new helper.
        		mOpenHelper.close();
        		mOpenHelper = new DalririoDatabase(getContext());
        		break;
        	case GET_DATABASE: {
        		// The target path comes from the PATH_DATABASE_FILE key; it is passed to
        		// copyDataBaseToSD as read, null included.
        		String pathDb = values.getAsString(PATH_DATABASE_FILE);
        		
        		if (DEBUG_MODE) Log.i(TAG, "pathDb:"+pathDb);
        		mOpenHelper.copyDataBaseToSD(pathDb);
        	}break;
        	default: {
        		// Validate the requested uri
	        	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	        	if (db != null) {
	        	    // buildSimpleSelection handles fewer codes than the query path: plain
	        	    // CATEGORY, LOCALENAME, POSITIONSTOCAT and USERDATA URIs throw
	        	    // UnsupportedOperationException here.
	        	    final KTSelectionBuilder builder = buildSimpleSelection(uri);
	        	    ret = builder.where(selection, selectionArgs).update(db, values);
	        	} else ret = ERROR_CODE;
        	}break;
		}
		return ret;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		if (DEBUG_MODE) Log.d(TAG, "delete(uri=" + uri + ")");

		// Unlike query and update, this does not check the handle for null before use.
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	final KTSelectionBuilder builder = buildSimpleSelection(uri);
    	ret = builder.where(selection, selectionArgs).delete(db);

		return ret;
	}

	/**
	 * Maps a URI to the tables and conditions used by update and delete. Each joined case ties
	 * rows together on POSITION.POSID, and locale and key values from the URI are bound through ?
	 * placeholders rather than written into the SQL text.
	 */
	protected KTSelectionBuilder buildSimpleSelection(Uri uri) {

		final KTSelectionBuilder builder = new KTSelectionBuilder();
		final int match = mUriMatcher.match(uri);
		switch (match) {
			case USERDATA_ID: {
				final String posid = TBLUserData.getId(uri);
    			// The key from the URI is compared with POSITION_ID, matching how insert builds
    			// userdata URIs from that column.
    			return builder.table("USERDATA").where("USERDATA.POSITION_ID=?",
						posid);
			}
			case POSITION: {
        		return builder.table("POSITION");
			}
			case POSITION_ID: {
	            final String posid = TBLPosition.getId(uri);
	            return builder.table("POSITION")
	                .where("POSID=?", posid);
	        }
			case CATEGORY_WITH_LOCALE: {
	        
	        	final String localeName = TBLCategoryWithLocale.getLocale(uri);
	        	// Categories are tied to their names through CATEGORY._id and LOCALENAME.CATEGORY,
	        	// while positions below use LOCALENAME.POSITION.
	        	return builder.table("CATEGORY")
	        		.table("LOCALENAME")
	        		.where("CATEGORY._id=LOCALENAME.CATEGORY")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case POSITION_WITH_LOCALE: {
	        
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case POSITION_WITH_LOCALE_ID: {
	
	        	final String id = TBLPositionWithLocale.getId(uri);
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITION.POSID=?", id);
	        }
			case POSITION_WITH_USERDATA: {
	            final String id = TBLPositionWithUserData.getPosition(uri);
	            // The key is compared with both POSITION.POSID and, through the join,
	            // USERDATA.POSITION_ID, so a position without user data yields no row.
	            return builder.table("POSITION")
	            		.table("USERDATA")
	            		.where("POSITION.POSID=USERDATA.POSITION_ID")
	            		.where("POSITION.POSID=?", id);
	        }
			case POSITION_WITH_LOCALE_WITH_USERDATA: {
	        	
	        	final String localeName = TBLPositionWithUserDataWithLocale.getLocale(uri);
	        	// Three tables joined on the position key; a position needs both a LOCALENAME row
	        	// in the requested locale and a USERDATA row to appear.
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.table("USERDATA")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=USERDATA.POSITION_ID") 
	        		.where("LOCALENAME.LOCALE=?", localeName);
	    	}
			case POSITION_WITH_LOCALE_WITH_USERDATA_ID: {
	        	
	        	final String localeName = TBLPositionWithUserDataWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithUserDataWithLocale.getPosition(uri);
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.table("USERDATA")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=USERDATA.POSITION_ID") 
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITION.POSID=?", id);
	    	}
			case USERDATA_WITH_LOCALE: {
	        
	        	final String localeName = TBLUserDataWithLocale.getLocale(uri);
	        	return builder.table("USERDATA")
	        		.table("LOCALENAME")
	        		.where("USERDATA.POSITION_ID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case USERDATA_WITH_LOCALE_ID: {
	        	
	        	// The locale and key are read with the TBLPositionWithLocale helpers even though
	        	// the URI has the userdata_with_localname shape.
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithLocale.getId(uri);
	        	
	        	Log.e(TAG, "LOUL");
	        	return builder.table("USERDATA")
	        		.table("LOCALENAME")
	        		.where("USERDATA.POSITION_ID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("USERDATA.POSITION_ID=?", id);
	        }
			case POSITION_WITH_CATEGORY_WITH_LOCALENAME: {
	        	
	        	final String localeName = TBLPositionWithCategoryWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithCategoryWithLocale.getIdCateg(uri);
	        	
	        	// Positions are linked to categories through POSITIONSTOCAT.POSITIONS and filtered
	        	// by POSITIONSTOCAT.CATEGORIES, so one URI lists the positions of one category in
	        	// one locale.
	        	return builder.table("POSITION")
	        		.table("POSITIONSTOCAT")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=POSITIONSTOCAT.POSITIONS")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITIONSTOCAT.CATEGORIES=?", id);
	        }
			// Reached for every code without a case here, including NO_MATCH.
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	/**
	 * Builds selections for query's default branch. It takes the code already matched by query,
	 * and on top of the joined cases shared with buildSimpleSelection it covers whole-table reads
	 * and the unseen-positions list.
	 */
	protected KTSelectionBuilder buildExpandedSelection(Uri uri, int match) {

		final KTSelectionBuilder builder = new KTSelectionBuilder();
		switch (match) {
			case GET_POSITION_NOT_SEEN: {
				if (DEBUG_MODE) Log.d(TAG, "POSITION WHERE POSID NOT IN (SELECT POSITION_ID FROM USERDATA)");
				// The table text carries its own WHERE clause, so it keeps positions whose POSID
				// has no row in USERDATA; a caller's selection is then added by query on top of
				// this filter.
				return builder.table("POSITION WHERE POSID NOT IN (SELECT POSITION_ID FROM USERDATA)");
			}
			case POSITION: {
        		return builder.table("POSITION");
			}
			case POSITION_ID: {
	            return builder.table("POSITION").where("POSID=?", TBLPosition.getId(uri));
			}
			case CATEGORY: {
        		return builder.table("CATEGORY");
			}
			case LOCALENAME: {
        		return builder.table("LOCALENAME");
			}
			case POSITIONSTOCAT: {
        		return builder.table("POSITIONSTOCAT");
			}
			case USERDATA: {
        		return builder.table("USERDATA");
			}
			// Filters on POSITION_ID, the same column insert uses to build the returned URI, so an
			// inserted row can be read back through that URI.
			case USERDATA_ID: {

				final String posid = TBLUserData.getId(uri);
    			return builder.table("USERDATA").where("USERDATA.POSITION_ID=?", posid);
			}
			case CATEGORY_WITH_LOCALE: {
	        
	        	final String localeName = TBLCategoryWithLocale.getLocale(uri);
	        	return builder.table("CATEGORY")
	        		.table("LOCALENAME")
	        		.where("CATEGORY._id=LOCALENAME.CATEGORY")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case POSITION_WITH_LOCALE: {
	        
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case POSITION_WITH_LOCALE_ID: {
	
	        	final String id = TBLPositionWithLocale.getId(uri);
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITION.POSID=?", id);
	        }
			case POSITION_WITH_USERDATA: {
	            final String id = TBLPositionWithUserData.getPosition(uri);
	            return builder.table("POSITION")
	            		.table("USERDATA")
	            		.where("POSITION.POSID=USERDATA.POSITION_ID")
	            		.where("POSITION.POSID=?", id);
	        }
			case POSITION_WITH_LOCALE_WITH_USERDATA: {
	        	
	        	final String localeName = TBLPositionWithUserDataWithLocale.getLocale(uri);
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.table("USERDATA")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=USERDATA.POSITION_ID") 
	        		.where("LOCALENAME.LOCALE=?", localeName);
	    	}
			case POSITION_WITH_LOCALE_WITH_USERDATA_ID: {
	        	
	        	final String localeName = TBLPositionWithUserDataWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithUserDataWithLocale.getPosition(uri);
	        	return builder.table("POSITION")
	        		.table("LOCALENAME")
	        		.table("USERDATA")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=USERDATA.POSITION_ID") 
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITION.POSID=?", id);
	    	}
			case USERDATA_WITH_LOCALE: {
	        
	        	final String localeName = TBLUserDataWithLocale.getLocale(uri);
	        	return builder.table("USERDATA")
	        		.table("LOCALENAME")
	        		.where("USERDATA.POSITION_ID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName);
	        }
			case USERDATA_WITH_LOCALE_ID: {
	        	
	        	final String localeName = TBLPositionWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithLocale.getId(uri);
	        	
	        	return builder.table("USERDATA")
	        		.table("LOCALENAME")
	        		.where("USERDATA.POSITION_ID=LOCALENAME.POSITION")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("USERDATA.POSITION_ID=?", id);
	        }
			case POSITION_WITH_CATEGORY_WITH_LOCALENAME: {
	        	
	        	final String localeName = TBLPositionWithCategoryWithLocale.getLocale(uri);
	        	final String id = TBLPositionWithCategoryWithLocale.getIdCateg(uri);
	        	
	        	return builder.table("POSITION")
	        		.table("POSITIONSTOCAT")
	        		.table("LOCALENAME")
	        		.where("POSITION.POSID=LOCALENAME.POSITION")
	        		.where("POSITION.POSID=POSITIONSTOCAT.POSITIONS")
	        		.where("LOCALENAME.LOCALE=?", localeName)
	        		.where("POSITIONSTOCAT.CATEGORIES=?", id);
	        }
			// Codes handled only by query's special branches never get here, because query
			// switches on them first.
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}
	
	/**
	 * Returns whichever helper is current, which after a database_update is the newly built one.
	 */
	public static DalririoDatabase getOpenHelper() {
		return mOpenHelper;
	}
}
