/*
 * Defines the content URIs, MIME types, column names and SQL sort clauses for the
 * com.dalririo.provider authority, plus helpers that build and parse those URIs. Column names live
 * in package-private interfaces that each TBL class implements, so a class exposes the columns of
 * the table or join it describes alongside BaseColumns._ID. Every URI is the base URI plus one
 * PATH_ segment, optionally followed by a locale and/or an id segment. Each getter reads one fixed
 * segment back by position, so builders and getters must agree on segment order.
 */
package com.dalririo.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with Dalririo content provider
 */
public class DalririoContract
{
	public static String				TAG							= DalririoContract.class.getSimpleName();
	public static boolean				DEBUG_MODE					= false;

	/**
	 * The same string serves as the authority for BASE_CONTENT_URI and for the applyBatch call in
	 * RefreshDataOperation.
	 */
	public static String				CONTENT_AUTHORITY			= "com.dalririo.provider";

	protected static Uri				BASE_CONTENT_URI			= Uri.parse("content://" + CONTENT_AUTHORITY);
	/**
	 * Each PATH_ constant becomes path segment 0 of its URIs, which is why the getters below read
	 * a locale or id from index 1 or 2.
	 */
	public static final String		PATH_CATEGORY				= "category";
	public static final String		PATH_CATEGORY_WITH_LOCALENAME	= "category_with_localname";
	public static final String		PATH_POSITION				= "position";
	public static final String		PATH_POSITION_WITH_LOCALENAME	= "position_with_localname";
	public static final String		PATH_POSITIONSTOCAT			= "positionstocat";
	public static final String		PATH_POSITION_TO_CAT_COUNT	= "position_to_cat_count";
	public static final String		PATH_POSITION_WITH_CATEGORY_WITH_LOCALENAME	= "position_with_category_with_localename";
	public static final String		PATH_LOCALNAME				= "localname";
	public static final String		PATH_LOCALNAME_GROUP		= "localname_group";
	public static final String		PATH_USERDATA				= "userdata";
	public static final String		PATH_USERDATA_WITH_LOCALNAME	= "userdata_with_localname";
	/**
	 * Shared by the not-seen URIs of both TBLPosition and TBLPositionWithLocale.
	 */
	public static final String		PATH_POSITION_NOT_SEEN		= "position_not_seen";
	public static final String		PATH_POSITION_WITH_USERDATA	= "position_with_userdata";
	public static final String		PATH_POSITION_WITH_USERDATA_WITH_LOCALENAME	= "position_with_userdata_localename";

	/**
	 * Fields of an interface are implicitly public static final, so implementing classes inherit
	 * these names as constants.
	 */
	interface CategoryColumns
	{
		String	CATEGORY_PK		= BaseColumns._ID;
		String	CATEGORY_DEFNAME	= "DEFNAME";
	}

	interface LocaleNameColumns
	{
		/**
		 * Same _id column name as CATEGORY_PK, so a class implementing both interfaces has two
		 * names for one value.
		 */
		String	LOCALNAME_PK		= BaseColumns._ID;
		String	LOCALNAME_CATEGORY	= "CATEGORY";
		String	LOCALNAME_POSITION	= "POSITION";
		String	LOCALNAME_LOCALE	= "LOCALE";
		String	LOCALNAME_NAME		= "NAME";
		String	LOCALNAME_ABOUT		= "ABOUT";
	}

	interface PositionColumns
	{
		/**
		 * AVGVOTE, NBVOTES and NBVIEWS are the three columns RefreshDataOperation overwrites from
		 * the web service.
		 */
		String POSITION_POSID 		= "POSID";
		String POSITION_DEFNAME 	= "DEFNAME";
		String POSITION_AVGVOTE 	= "AVGVOTE";
		String POSITION_NBVOTES 	= "NBVOTES";
		String POSITION_NBVIEWS 	= "NBVIEWS";
	}

	interface PositionsToCatColumns
	{
		String POSITIONSTOCAT_POSITIONS	= "POSITIONS";
		String POSITIONSTOCAT_CATEGORIES = "CATEGORIES";
	}
	
	interface UserDataColumns
	{
		String USER_VOTE 	= "USER_VOTE";
		String USER_POP 	= "USER_POP";
		String USER_VIEW 	= "USER_VIEW";
		String USER_FAV 	= "USER_FAV";
		String POSITION_ID 	= "POSITION_ID";
	}

	/**
	 * Returns the same Uri object as BASE_CONTENT_URI; TBLPositionsToCat builds through it instead
	 * of the field, with identical results.
	 */
	protected static Uri getBaseContentUri()
	{
		return BASE_CONTENT_URI;
	}

	public static class TBLCategory implements CategoryColumns, BaseColumns
	{
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY).build();

		/**
		 * The vnd.android.cursor.dir prefix marks a multi-row result and vnd.android.cursor.item a
		 * single row, following the Android content-provider MIME convention used by every TBL
		 * class here.
		 */
		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.cat";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.cat";

		/**
		 * Table-qualified ORDER BY clause resolving to CATEGORY._id ASC.
		 */
		public static final String	DEFAULT_SORT		= "CATEGORY." + CategoryColumns.CATEGORY_PK + " ASC";

		/** Build {@link TBLCategory} {@link Uri} for one category. */
		public static Uri buildUri(String categoryId)
		{
			return CONTENT_URI.buildUpon().appendPath(categoryId).build();
		}

		/**
		 * Extract the category ID from a {@link TBLCategory} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getId(Uri uri)
		{
			// Segment 0 is "category", so index 1 is the id: for .../category/7 this returns "7",
			// while the bare CONTENT_URI has one segment and get throws IndexOutOfBoundsException.
			return uri.getPathSegments().get(1);
		}

	}

	public static class TBLCategoryWithLocale implements CategoryColumns, LocaleNameColumns, BaseColumns
	{
		/**
		 * The path is category_with_localname, spelled differently from the constant name, so
		 * build URIs through this field rather than by hand.
		 */
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_CATEGORY_WITH_LOCALENAME).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.catwloc";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.catwloc";

		/**
		 * Sorts by LOCALENAME.ABOUT ascending, not by name or id.
		 */
		public static final String	DEFAULT_SORT		= "LOCALENAME." + LocaleNameColumns.LOCALNAME_ABOUT + " ASC";

		/** Build {@link TBLCategoryWithLocale} {@link Uri} for one locale. */
		public static Uri buildUri(String locale)
		{
			// e.g. "en" gives .../category_with_localname/en, with the locale at segment 1 as
			// getLocale expects.
			return CONTENT_URI.buildUpon().appendPath(locale).build();
		}

		/**
		 * Extract the locale from a {@link TBLCategoryWithLocale} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getLocale(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}

	}

	public static class TBLPosition implements PositionColumns, BaseColumns
	{
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION).build();

		/**
		 * Same path as TBLPositionWithLocale.CONTENT_URI_NOT_SEEN, so the two constants are equal
		 * URIs.
		 */
		public static final Uri		CONTENT_URI_NOT_SEEN			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_NOT_SEEN).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.pos";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.pos";

		/**
		 * An SQL expression rather than a column, passed as the sort order to get rows in random
		 * order.
		 */
		public static final String	ORDERBY_RANDOM		= "RANDOM()";
		
		/**
		 * The four ORDERBY constants sort on POSITION.AVGVOTE or POSITION.NBVIEWS, ascending or
		 * descending; TBLPositionWithLocale repeats them verbatim.
		 */
		public static final String 	ORDERBY_AVGVOTE = "POSITION." + PositionColumns.POSITION_AVGVOTE + " ASC";
		public static final String 	ORDERBY_AVGVOTE_DESC = "POSITION." + PositionColumns.POSITION_AVGVOTE + " DESC";
		public static final String 	ORDERBY_VIEW = "POSITION." + PositionColumns.POSITION_NBVIEWS + " ASC";
		public static final String 	ORDERBY_VIEW_DESC = "POSITION." + PositionColumns.POSITION_NBVIEWS + " DESC";

		/** Build {@link TBLPosition} {@link Uri} for one position. */
		public static Uri buildUri(String tagId)
		{
			return CONTENT_URI.buildUpon().appendPath(tagId).build();
		}

		/**
		 * Extract the position ID from a {@link TBLPosition} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getId(Uri uri)
		{
			// Index 1 follows "position"; the bare list URI has no such segment, so get throws on
			// it.
			return uri.getPathSegments().get(1);
		}
	}

	public static class TBLLocaleName implements LocaleNameColumns, BaseColumns
	{
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCALNAME).build();

		/**
		 * The localname_group URI that GetLocaleNameOperation queries with projection LOCALE,
		 * copying one value per row.
		 */
		public static final Uri		CONTENT_URI_GROUP_LOCALE	= BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCALNAME_GROUP).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.lname";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.lname";

		/**
		 * Resolves to LOCALENAME._id ASC.
		 */
		public static final String	DEFAULT_SORT		= "LOCALENAME." + LOCALNAME_PK + " ASC";

		/**
		 * Appends the single argument after "localname"; no getter in this class reads it back.
		 */
		public static Uri buildUri(String localePostionId)
		{
			return CONTENT_URI.buildUpon().appendPath(localePostionId).build();
		}
	}

	/**
	 * The only class here implementing all five column interfaces, so it inherits every column
	 * name in this contract.
	 */
	public static class TBLPositionWithCategoryWithLocale implements PositionColumns, CategoryColumns, PositionsToCatColumns,
				UserDataColumns, LocaleNameColumns, BaseColumns
	{

		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_WITH_CATEGORY_WITH_LOCALENAME).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.pwxwudwl";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.pwxwudwl";

		/** Build {@link TBLPositionWithCategoryWithLocale} {@link Uri} for one locale and one category. */
		public static Uri buildUri(String locale, String idCategWithLocal)
		{
			// Appends locale then category id, e.g. ("fr", "3") gives
			// .../position_with_category_with_localename/fr/3; getLocale reads index 1 and
			// getIdCateg reads index 2.
			return CONTENT_URI.buildUpon().appendPath(locale).appendPath(idCategWithLocal).build();
		}

		/**
		 * Extract the locale from a {@link TBLPositionWithCategoryWithLocale} {@link Uri} created with {@link #buildUri(String, String)}.
		 */
		public static String getLocale(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}

		/**
		 * Extract the category ID from a {@link TBLPositionWithCategoryWithLocale} {@link Uri} created with {@link #buildUri(String, String)}.
		 */
		public static String getIdCateg(Uri uri)
		{
			// Throws IndexOutOfBoundsException if the URI carries only a locale segment.
			return uri.getPathSegments().get(2);
		}
	}

	public static class TBLPositionWithLocale implements PositionColumns, LocaleNameColumns, BaseColumns
	{
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_WITH_LOCALENAME).build();
		/**
		 * Uses PATH_POSITION_NOT_SEEN, which has no locale in its name; buildNotSeenUri adds the
		 * locale as a segment.
		 */
		public static final Uri		CONTENT_URI_NOT_SEEN			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_NOT_SEEN).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.poswloc";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.poswloc";

		public static final String	ORDERBY_RANDOM		= "RANDOM()";
		
		public static final String 	ORDERBY_AVGVOTE = "POSITION." + PositionColumns.POSITION_AVGVOTE + " ASC";
		public static final String 	ORDERBY_AVGVOTE_DESC = "POSITION." + PositionColumns.POSITION_AVGVOTE + " DESC";
		public static final String 	ORDERBY_VIEW = "POSITION." + PositionColumns.POSITION_NBVIEWS + " ASC";
		public static final String 	ORDERBY_VIEW_DESC = "POSITION." + PositionColumns.POSITION_NBVIEWS + " DESC";
		/**
		 * The name sorts use the localized LOCALENAME.NAME column, unlike the POSITION-based sorts
		 * above.
		 */
		public static final String 	ORDERBY_NAME = "LOCALENAME." + LOCALNAME_NAME + " ASC";
		public static final String 	ORDERBY_NAME_DESC = "LOCALENAME." + LOCALNAME_NAME + " DESC";
		
		/** Build {@link TBLPositionWithLocale} {@link Uri} for one locale. */
		public static Uri buildUri(String locale)
		{
			// One-segment form for a locale's positions; getId on such a URI throws because
			// segment 2 is missing.
			return CONTENT_URI.buildUpon().appendPath(locale).build();
		}
		/** Build {@link TBLPositionWithLocale} {@link Uri} for one position. */
		public static Uri buildUri(String locale, String idPosition)
		{
			// GetPositionOfDayOperation builds its query with this, e.g. ("fr", "15") gives
			// .../position_with_localname/fr/15.
			return CONTENT_URI.buildUpon().appendPath(locale).appendPath(idPosition).build();
		}
		public static Uri buildNotSeenUri(String locale)
		{
			return CONTENT_URI_NOT_SEEN.buildUpon().appendPath(locale).build();
		}

		/**
		 * Extract the locale from a {@link TBLPositionWithLocale} {@link Uri} created with {@link #buildUri(String, String)}.
		 */
		public static String getLocale(Uri uri)
		{
			// Works for both buildUri overloads and for buildNotSeenUri, since each puts the
			// locale at index 1.
			return uri.getPathSegments().get(1);
		}

		/**
		 * Extract the position ID from a {@link TBLPositionWithLocale} {@link Uri} created with {@link #buildUri(String, String)}.
		 */
		public static String getId(Uri uri)
		{
			return uri.getPathSegments().get(2);
		}
	}

	public static class TBLPositionWithUserData implements PositionColumns, UserDataColumns, BaseColumns
	{
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_WITH_USERDATA).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.poswud";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.poswud";

		/** Build {@link TBLPositionWithUserData} {@link Uri} for one position. */
		public static Uri buildUri(String tagId)
		{
			// Puts the position id after position_with_userdata, where getPosition reads it at
			// index 1.
			return CONTENT_URI.buildUpon().appendPath(tagId).build();
		}


		/**
		 * Extract the position ID from a {@link TBLPositionWithUserData} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getPosition(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
	}

	public static class TBLPositionWithUserDataWithLocale implements PositionColumns, UserDataColumns, LocaleNameColumns, BaseColumns
	{
		
		/**
		 * Same RANDOM() sort expression as in TBLPosition.
		 */
		public static final String ORDERBY_RANDOM = "RANDOM()";
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_POSITION_WITH_USERDATA_WITH_LOCALENAME).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.poswudwl";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.poswudwl";

		/** Build {@link TBLPositionWithUserDataWithLocale} {@link Uri} for one locale. */
		public static Uri buildUri(String locale)
		{
			return CONTENT_URI.buildUpon().appendPath(locale).build();
		}

		/** Build {@link TBLPositionWithUserDataWithLocale} {@link Uri} for one position. */
		public static Uri buildUri(String locale, String idPosition)
		{
			// Locale at index 1 and position id at index 2, matching getLocale and getPosition; a
			// URI from the one-argument form supports only getLocale.
			return CONTENT_URI.buildUpon().appendPath(locale).appendPath(idPosition).build();
		}

		/**
		 * Extract the locale from a {@link TBLPositionWithUserDataWithLocale} {@link Uri}.
		 */
		public static String getLocale(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}

		/**
		 * Extract the position ID from a {@link TBLPositionWithUserDataWithLocale} {@link Uri} created with {@link #buildUri(String, String)}.
		 */
		public static String getPosition(Uri uri)
		{
			return uri.getPathSegments().get(2);
		}
	}

	public static class TBLPositionsToCat implements PositionsToCatColumns, BaseColumns
	{
		/**
		 * getBaseContentUri returns BASE_CONTENT_URI, so this equals appending positionstocat to
		 * the base directly.
		 */
		public static final Uri		CONTENT_URI	= getBaseContentUri().buildUpon().appendPath(PATH_POSITIONSTOCAT).build();
		
		/**
		 * Count queries use a separate path, position_to_cat_count, which has underscores unlike
		 * positionstocat.
		 */
		public static final Uri		CONTENT_URI_COUNT	= getBaseContentUri().buildUpon().appendPath(PATH_POSITION_TO_CAT_COUNT).build();

		public static String		CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.ptc";

		public static String		CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.ptc";

		public static Uri buildUri(String sublineId)
		{
			// The argument is appended as segment 1, where getId reads it back.
			return CONTENT_URI.buildUpon().appendPath(sublineId).build();
		}

		public static String getId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
	}
	public static class TBLUserData implements UserDataColumns, BaseColumns
	{
		
		/**
		 * Table-qualified sorts on USERDATA.USER_VOTE, ascending and descending.
		 */
		public static final String ORDERBY_VOTE = "USERDATA." + UserDataColumns.USER_VOTE + " ASC";
		public static final String ORDERBY_VOTE_DESC = "USERDATA." + UserDataColumns.USER_VOTE + " DESC";
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERDATA).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.ud";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.ud";

		/** Build {@link TBLUserData} {@link Uri} for one position. */
		public static Uri buildUri(String tagId)
		{
			// e.g. "42" gives .../userdata/42, and getId on that URI returns "42".
			return CONTENT_URI.buildUpon().appendPath(tagId).build();
		}


		/**
		 * Extract the position ID from a {@link TBLUserData} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getId(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
	}
	public static class TBLUserDataWithLocale implements UserDataColumns, LocaleNameColumns, BaseColumns
	{
		
		/**
		 * The path is userdata_with_localname, the value of PATH_USERDATA_WITH_LOCALNAME.
		 */
		public static final Uri		CONTENT_URI			= BASE_CONTENT_URI.buildUpon().appendPath(PATH_USERDATA_WITH_LOCALNAME).build();

		public static final String	CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dalririo.udwln";

		public static final String	CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.dalririo.udwln";
		
		public static final String 	ORDERBY_VOTE = "USERDATA." + UserDataColumns.USER_VOTE + " ASC";
		public static final String 	ORDERBY_VOTE_DESC = "USERDATA." + UserDataColumns.USER_VOTE + " DESC";
		/**
		 * The view sorts here use USERDATA.USER_VIEW, unlike the POSITION.NBVIEWS sorts of the
		 * position classes.
		 */
		public static final String 	ORDERBY_VIEW = "USERDATA." + UserDataColumns.USER_VIEW + " ASC";
		public static final String 	ORDERBY_VIEW_DESC = "USERDATA." + UserDataColumns.USER_VIEW + " DESC";
		public static final String 	ORDERBY_NAME = "LOCALENAME." + LOCALNAME_NAME + " ASC";
		public static final String 	ORDERBY_NAME_DESC = "LOCALENAME." + LOCALNAME_NAME + " DESC";

		/** Build {@link TBLUserDataWithLocale} {@link Uri} for one locale. */
		public static Uri buildUri(String locale)
		{
			// A URI from this builder has only segments 0 and 1, so getPosition on it throws
			// IndexOutOfBoundsException.
			return CONTENT_URI.buildUpon().appendPath(locale).build();
		}


		/**
		 * Extract the locale from a {@link TBLUserDataWithLocale} {@link Uri} created with {@link #buildUri(String)}.
		 */
		public static String getLocale(Uri uri)
		{
			return uri.getPathSegments().get(1);
		}
		/**
		 * Extract the position ID from a {@link TBLUserDataWithLocale} {@link Uri}.
		 */
		public static String getPosition(Uri uri)
		{
			return uri.getPathSegments().get(2);
		}
	}
	
	
}
