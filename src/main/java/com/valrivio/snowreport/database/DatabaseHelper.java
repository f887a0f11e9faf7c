package com.valrivio.snowreport.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.utils.ArrayUtils;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database access helper
 * 
 * Creates and opens the resorts database and runs its queries.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Integer flags for the notify_conditions column. The favorite column uses FAVORITE_TRUE and
	 * FAVORITE_FALSE instead.
	 */
	public static final int BOOLEAN_TRUE = 1;
	public static final int BOOLEAN_FALSE = 0;

	private static final String DATABASE_NAME = "regions.db";
	private static final int DATABASE_VERSION = 1;

	public static final String RESORTS_TABLE_NAME = "resorts";

	public static final String RESORT_NAME_COLUMN = "name";
	public static final String RESORT_ID_COLUMN = "resortId";
	public static final String LATITUDE_COLUMN = "latitude";
	public static final String LONGITUDE_COLUMN = "longitude";
	public static final String CITY_COLUMN = "city";
	public static final String STATE_NAME_COLUMN = "state";
	public static final String FAVORITE_COLUMN = "favorite";
	public static final String NOTIFY_CONDITIONS_COLUMN = "notify_conditions";
	public static final String NOTIFY_CONDITION_SNOW_DEPTH_COLUMN = "notify_condition_snow_depth";
	public static final String NOTIFY_CONDITIONS_SERVER_ID_COLUMN = "notify_conditions_server_id";
	public static final String DISTANCE_SORTER_COLUMN = "distance_sorter";

	public static final String FAVORITE_TRUE = "true", FAVORITE_FALSE = "false";
	private static final String RESORT_NAME_WHISTLER = "Whistler";
	private static final int NEARBY_ROW_LIMIT = 10;
	private static final int DEFAULT_ROW_LIMIT = 10;
	private static final String PERCENT_SYMBOL = "%";
	private static final String SEARCH_SORT_ORDER = RESORT_NAME_COLUMN + " ASC";
	public static final String KEY_WORD_COLUMN = "suggest_text_1";
	private static final String SEARCH_COLUMN = "searchableValue";

	private static final String COUNT_ALARMED_RESORTS_SQL = "select count(" + RESORT_ID_COLUMN + ")" + " FROM " + RESORTS_TABLE_NAME + " WHERE " + NOTIFY_CONDITIONS_COLUMN + " = " + BOOLEAN_TRUE;
	private static final String SELECT_ALL_RESORTS_ALL_COLUMNS = "SELECT * FROM " + RESORTS_TABLE_NAME;
	private static final String FETCH_ALAREMED_RESORTS_SQL = SELECT_ALL_RESORTS_ALL_COLUMNS + " WHERE " + NOTIFY_CONDITIONS_COLUMN + " = " + BOOLEAN_TRUE;
	// Squared-distance expression used for the distance_sorter projection
	private static String NEARBY_CALCULATION_COLUMN = "";
	private static DatabaseHelper databaseHelper = null;
	private HashMap<String, String> columnMap;
	private int referenceCount = 0;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		columnMap = buildColumnMap();
	}

	// Each call adds a reference that must be released with close().
	public static synchronized DatabaseHelper getSingleton(Context context) {
		if (null == databaseHelper) {
			databaseHelper = new DatabaseHelper(context);
		}
		databaseHelper.referenceCount++;
		return databaseHelper;
	}

	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Aliases for the search suggestion framework: the resort name becomes the first line and
		// "city, state" the second.
		map.put(KEY_WORD_COLUMN, RESORT_NAME_COLUMN + " AS " + KEY_WORD_COLUMN);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, CITY_COLUMN + "||', '||" + STATE_NAME_COLUMN + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2);
		// _ID is taken from resortId, which extractResortIds reads back.
		map.put(BaseColumns._ID, RESORT_ID_COLUMN + " AS " + BaseColumns._ID);
		// Suggestion intent data and shortcut ids come from the row id.
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid"
				+ " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid"
				+ " AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
		map.put(RESORT_ID_COLUMN, RESORT_ID_COLUMN);
		map.put(RESORT_NAME_COLUMN, RESORT_NAME_COLUMN);
		map.put(FAVORITE_COLUMN, FAVORITE_COLUMN);
		map.put(LATITUDE_COLUMN, LATITUDE_COLUMN);
		map.put(LONGITUDE_COLUMN, LONGITUDE_COLUMN);
		// This captures whatever NEARBY_CALCULATION_COLUMN holds when the map is built. A later
		// setNearbyCalculationColumns call does not update maps that already exist.
		map.put(DISTANCE_SORTER_COLUMN, NEARBY_CALCULATION_COLUMN + " AS " + DISTANCE_SORTER_COLUMN);
		return map;
	}

	public synchronized Cursor getWordAndNearbyLocationMatches(String query, double latitude, double longitude, String[] columns) {
		String[] selection = { 
			RESORTS_TABLE_NAME+" MATCH ?", 
			RESORTS_TABLE_NAME+" MATCH ?",
			RESORTS_TABLE_NAME+" MATCH ?"
		};
		// Column-scoped FTS prefix terms. A query of "whis" gives "name:whis*", "city:whis*" and
		// "state:whis*".
		String[] selectionArgs = {
			RESORT_NAME_COLUMN+":" + query+"*",
			CITY_COLUMN+":" + query+"*",
			STATE_NAME_COLUMN+":" + query+"*" 
		};
		// Both column lists get two extra slots: union_order tags which subquery a row came from,
		// and distance_sorter is appended last.
		String[] union_wordQuery_columns = Arrays.copyOf(columns, columns.length + 2);
		String[] union_nearbyQuery_columns = Arrays.copyOf(columns, columns.length + 2);
		union_wordQuery_columns[columns.length] = "1 AS union_order";
		union_wordQuery_columns[columns.length+1] = DISTANCE_SORTER_COLUMN;
		union_nearbyQuery_columns[columns.length] = "2 AS union_order";
		union_nearbyQuery_columns[columns.length+1] = DISTANCE_SORTER_COLUMN;

		// This must run before buildColumnMap(), because the map copies NEARBY_CALCULATION_COLUMN
		// as a string at build time.
		setNearbyCalculationColumns(latitude, longitude);
		Map<String, String> projectionMap = buildColumnMap();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(RESORTS_TABLE_NAME);
		builder.setProjectionMap(projectionMap);
		String wordQueryDistanceSorterMapKey = projectionMap.get(DISTANCE_SORTER_COLUMN);
		// Every member of a UNION must have the same column count, so word subqueries get a
		// constant distance_sorter of 1. The builder holds this map, so changing an entry here
		// alters the next buildQuery calls.
		projectionMap.put(DISTANCE_SORTER_COLUMN, "1 AS "+DISTANCE_SORTER_COLUMN);
		String union_wordQuery1 = builder.buildQuery(
				union_wordQuery_columns, 
				selection[0], 
				null, null, null, null, null);
		String union_wordQuery2 = builder.buildQuery(
				union_wordQuery_columns, 
				selection[1], 
				null, null, null, null, null);
		String union_wordQuery3 = builder.buildQuery(
				union_wordQuery_columns, 
				selection[2], 
				null, null, null, null, null);

		// Puts the real distance expression back so that only the nearby subquery sorts by
		// location.
		projectionMap.put(DISTANCE_SORTER_COLUMN, wordQueryDistanceSorterMapKey);
		// SQLite allows ORDER BY and LIMIT only at the end of a compound SELECT. Wrapping this
		// subquery keeps its distance order and its 10-row limit local to it.
		String union_nearbyQuery = "SELECT * FROM (" + builder.buildQuery(
				union_nearbyQuery_columns, 
				null, 
				null, null, null, 
				DISTANCE_SORTER_COLUMN + " ASC", 
				String.valueOf(NEARBY_ROW_LIMIT)) + ")";
		Cursor cursor;
		String[] unionQueries = {
				union_wordQuery1,
				union_wordQuery2,
				union_wordQuery3,
				union_nearbyQuery
		};
		// The outer query keeps only the caller's columns, so GROUP BY folds a resort found by
		// several subqueries into one row. MIN(union_order) then puts word matches (1) ahead of
		// nearby-only resorts (2), with the name breaking ties.
		String sqlUnion = "SELECT " + TextUtils.join(", ", columns)+" FROM (" + builder.buildUnionQuery(unionQueries, null, null) + ")" + " GROUP BY " + TextUtils.join(", ", columns) + " ORDER BY MIN(union_order) ASC, " + RESORT_NAME_COLUMN + " ASC";
		// The three arguments bind in order to the three MATCH placeholders. The nearby subquery
		// has no placeholder, so no fourth argument is needed.
		cursor = databaseHelper.getReadableDatabase().rawQuery(sqlUnion, selectionArgs);
		// An empty result is returned as null rather than as an empty cursor.
		if (null == cursor || !cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	public synchronized Cursor getWordMatches(String query, String[] columns) {
		String[] selection = { 
			RESORTS_TABLE_NAME+" MATCH ?", 
			RESORTS_TABLE_NAME+" MATCH ?",
			RESORTS_TABLE_NAME+" MATCH ?"
		};
		String[] selectionArgs = {
			RESORT_NAME_COLUMN+":" + query+"*",
			CITY_COLUMN+":" + query+"*",
			STATE_NAME_COLUMN+":" + query+"*" 
		};

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(RESORTS_TABLE_NAME);
		builder.setProjectionMap(columnMap);
		// Each subquery is DISTINCT on its own, and the UNION then removes duplicates across the
		// subqueries.
		builder.setDistinct(true);

		String union_wordQuery1 = builder.buildQuery( 
				columns, 
				selection[0],
				null, null, null, null, null);
		String union_wordQuery2 = builder.buildQuery( 
				columns, 
				selection[1],
				null, null, null, null, null);
		String union_wordQuery3 = builder.buildQuery( 
				columns, 
				selection[2],
				null, null, null, null, null);
		String[] union_queries = {union_wordQuery1, union_wordQuery2, union_wordQuery3};
		// UNION drops rows repeated across the name, city and state matches. The combined result
		// is sorted by resort name.
		String sql = builder.buildUnionQuery(union_queries, SEARCH_SORT_ORDER, null);
		Cursor cursor;
		Cursor resultCursor;
		cursor = databaseHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
		resultCursor = null;
		// Returns null when nothing matches. Otherwise the cursor is already on its first row.
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			} else {
				resultCursor = cursor;
			}
		}
		return resultCursor;
	}

	/**
	 * Fetch up to 10 nearby resorts
	 * @param origin_longitude 
	 * @param origin_latitude 
	 * 
	 * @return A list of resorts nearby
	 */
	@Deprecated
	public List<Resort> fetchNearByResorts(float origin_latitude, float origin_longitude){
		String SELECT_RESORTS_ORDERED_BY_DISTANCE = getResortsOrderdByNearbyComputation(origin_latitude, origin_longitude);
		ArrayList<Resort> nearByResorts = new ArrayList<Resort>();
		SQLiteDatabase db = getReadableDatabase();
		// Every resort is sorted here, and the first NEARBY_ROW_LIMIT rows are taken in Java
		// below.
		String sql = SELECT_RESORTS_ORDERED_BY_DISTANCE + " ORDER BY "+DISTANCE_SORTER_COLUMN + " asc";
		Cursor c = db.rawQuery(sql, new String[] {});
		int count = c.getCount();
		c.moveToFirst();
		count = Math.min(count, NEARBY_ROW_LIMIT);
		for(int i=0;i<count;i++) {	
			Resort resort = new Resort(c);
			nearByResorts.add(resort);
			c.moveToNext();
		}
		c.close();
		return nearByResorts;
	}

	private static String getResortsOrderdByNearbyComputation(float origin_latitude, float origin_longitude) {
		String SELECT_RESORTS_ORDERED_BY_DISTANCE = "SELECT *," + "(" + origin_latitude + " - " + LATITUDE_COLUMN + ") * " + "(" + origin_latitude + " - " + LATITUDE_COLUMN + ") + " + "(" + origin_longitude + " - " + LONGITUDE_COLUMN + ") * " + "(" + origin_longitude + " - " + LONGITUDE_COLUMN + ") " + " AS "+ DISTANCE_SORTER_COLUMN + " FROM " + RESORTS_TABLE_NAME;
		return SELECT_RESORTS_ORDERED_BY_DISTANCE;
	}

	public static void setNearbyCalculationColumns(double latitude, double longitude) {
		// Squared distance in degrees, with no square root, since only the ordering matters. From
		// origin (47, -121), a resort at (46, -122) scores 1*1 + 1*1 = 2. The doubles are written
		// into the SQL as text.
		NEARBY_CALCULATION_COLUMN = "(" + latitude + " - " + LATITUDE_COLUMN + ") * " + "(" + latitude + " - " + LATITUDE_COLUMN + ") + " + "(" + longitude + " - " + LONGITUDE_COLUMN + ") * " + "(" + longitude + " - " + LONGITUDE_COLUMN + ") " + " ";
	}

	/**
	 * Fetch the user's favorite resorts
	 *
	 * @return A list of the Resorts that this user has marked as
	 * favorite resorts.  Does not make any promises about the order.
	 */
	public List<Resort> fetchFavoriteResorts(){
		ArrayList<Resort> favoriteResorts = new ArrayList<Resort>();
		SQLiteDatabase db = getReadableDatabase();

		// The favorite flag is stored as the text "true" or "false", not as BOOLEAN_TRUE.
		String sql = SELECT_ALL_RESORTS_ALL_COLUMNS + " WHERE " + FAVORITE_COLUMN + "= ?";
		Cursor c = db.rawQuery(sql, new String[] {FAVORITE_TRUE});

		int count = c.getCount();
		c.moveToFirst();
		for(int i=0;i<count;i++) {	
			Resort resort = new Resort(c);
			favoriteResorts.add(resort);
			c.moveToNext();
		}
		c.close();
		return favoriteResorts;
	}

	/**
	 * Fetches the alarmed resorts whose alarms are active
	 * 
	 * @param context
	 * @return list of Resorts with active alarms
	 */
	public List<Resort> fetchAlarmedResorts(Context context){
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(FETCH_ALAREMED_RESORTS_SQL, null);
		ArrayList<Resort> results = buildResortListFromCursor(c);
		c.close();
		return results;
	}

	/**
	 * Fetches a count of resorts whose alarms are active
	 * @param context
	 * @return The number resorts with active alarms
	 */
	public int fetchAlarmedResortCount(Context context) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(COUNT_ALARMED_RESORTS_SQL, null);
		// A count query always returns exactly one row, so column 0 is always present.
		c.moveToFirst();
		int results = c.getInt(0);
		c.close();
		return results;
	}

	private static ArrayList<Resort> buildResortListFromCursor(Cursor cursor) {
		ArrayList<Resort> results = new ArrayList<Resort>();
		int count = cursor.getCount();
		cursor.moveToFirst();
		for(int i=0;i<count;i++) {
			Resort resort = new Resort(cursor);
			results.add(resort);
			cursor.moveToNext();
		}
		return results;
	}

	/** Get one resort.
	 * 
	 * @param resortId
	 * @return The resort requested. If one was found, non-null.
	 */
	public synchronized Resort fetchResort(int resortId) {
		SQLiteDatabase db = getReadableDatabase();
		String sql = SELECT_ALL_RESORTS_ALL_COLUMNS + " WHERE " + RESORT_ID_COLUMN + " = " + resortId;
		Cursor c = db.rawQuery(sql, null);
		// Stays null when no resort has the given id.
		Resort result = null;
		if (c.moveToFirst()) {
			result = new Resort(c);
		}
		c.close();
		return result;
	}

	/**
	 * Fetches all resorts.
	 * 
	 * @param context
	 * @return a List<Resort> of all included resorts.
	 */
	public List<Resort> fetchAllResorts(Context context){
		ArrayList<Resort> allResorts = new ArrayList<Resort>();
		SQLiteDatabase db = getReadableDatabase();

		String sql = SELECT_ALL_RESORTS_ALL_COLUMNS;
		Cursor c = db.rawQuery(sql, new String[] {});

		int count = c.getCount();
		c.moveToFirst();
		for(int i=0;i<count;i++) {
			Resort resort = new Resort(c);
			allResorts.add(resort);
			c.moveToNext();
		}
		c.close();

		return allResorts;
	}

	/**
	 * Returns only the Resort's name for one given resort id. 
	 * 
	 * This is a convenience method for a common use, in hopes
	 * of preventing everyone from using the much more expensive
	 * {@link DatabaseHelper#fetchResort(int)} method
	 * 
	 * @param resortId
	 * @return The Resort's name as a string or NULL
	 * if the resortId is invalid
	 */
	public String getResortName(int resortId){
		String select = "SELECT " + RESORT_NAME_COLUMN + " FROM " + RESORTS_TABLE_NAME + " WHERE " + RESORT_ID_COLUMN + " = " + resortId + " LIMIT 1";
		Cursor cursor = getReadableDatabase().rawQuery(select, null);
		String resortName = null;
		if(cursor.moveToFirst()){
			// The name comes back with "at " in front, such as "at Whistler". The result is null
			// when no row has that id.
			resortName = String.format("at %s", cursor
					.getString(cursor
							.getColumnIndex(RESORT_NAME_COLUMN)));
		}
		cursor.close();
		return resortName;
	}

	/**
	 * Marks many of the given resorts as a user's favorites.
	 *
	 * @param resortIds List of resort ids to be marked as favorites.  Each element in this
	 * array must be a valid resortId that has been loaded into the database.
	 */
	public synchronized void markAsFavorite(int... resortIds) {
		if (null != resortIds) {
			String[] whereArgs = toStringArray(resortIds);
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues(1);
			values.put(FAVORITE_COLUMN, FAVORITE_TRUE);
			// Casting resortId to text lets the string whereArgs compare equal. For ids {3, 12},
			// the args are {"3", "12"} against "in (?,?)".
			String whereClause = " (CAST(" + RESORT_ID_COLUMN + " AS TEXT) in ("
					+ makePlaceholders(resortIds.length) + "))";
			db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
		}
	}

	private static String[] toStringArray(final int[] int_array) {
		final String[] StringArray = new String[int_array.length];
		for (int i = 0; i < int_array.length; i++) {
			StringArray[i] = String.valueOf(int_array[i]);
		}
		return StringArray;
	}

	/**
	 * makePlaceholders(3) returns "?,?,?", one placeholder per bound argument.
	 */
	static String makePlaceholders(int len) {
		StringBuilder b = new StringBuilder();
		for (int i=0; i < len; i++) {
			if (i > 0) {
				b.append(",");
			}
			b.append("?");
		}
		return b.toString();
	}

	/**
	 * Unmarks the given resort as a user's favorite. This method also turns
	 * off any notifications for the resort and resets its notification settings.
	 * 
	 * @param resortId
	 */
	public synchronized void unmarkAsFavorite(int resortId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(FAVORITE_COLUMN, FAVORITE_FALSE);
		values.put(NOTIFY_CONDITIONS_COLUMN, BOOLEAN_FALSE);
		// Resets to the defaults insertResort writes, so an unfavorited resort looks freshly
		// loaded.
		values.put(NOTIFY_CONDITION_SNOW_DEPTH_COLUMN, Resort.NOTIFY_CONDITION_SNOW_DEPTH_MIN);
		values.put(NOTIFY_CONDITIONS_SERVER_ID_COLUMN, Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
		String whereClause = " (" + RESORT_ID_COLUMN + " = " + resortId + ")";
		db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/** 
	 * Turn on notifications for the designated resort. The resortId is expected to be present.
	 * 
	 * The effect of passing in an
	 * invalid resortId is currently undefined, but should be expected to 
	 * pass without an exception, without side effect, and without effect.
	 * 
	 * @param resortId
	 */
	public void setNotificationsOn(int resortId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(NOTIFY_CONDITIONS_COLUMN, BOOLEAN_TRUE);
		String whereClause = " (" + RESORT_ID_COLUMN + " = " + resortId + ")";
		db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Turn off notifications for the designated resort.
	 * @param resortId
	 */
	public void setNotificationsOff(int resortId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(NOTIFY_CONDITIONS_COLUMN, BOOLEAN_FALSE);
		String whereClause = " (" + RESORT_ID_COLUMN + " = " + resortId + ")";
		db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** 
	 * Set the notification snow depth for the designated resort. The
	 * resortId is expected to be present.
	 * 
	 * The effect of passing in an
	 * invalid resortId is currently undefined, but should be expected to 
	 * pass without an exception, without side effect, and without effect.
	 * 
	 * @param resortId
	 * @param notifiyConditionSnowDepth
	 */
	public void setNotificationsSnowDepth(int resortId, int notifiyConditionSnowDepth) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(NOTIFY_CONDITION_SNOW_DEPTH_COLUMN, notifiyConditionSnowDepth);
		String whereClause = " (" + RESORT_ID_COLUMN + " = " + resortId + ")";
		db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Set the notification server id for the designated resort. The resortId
	 * is expected to be present.
	 *
	 * The effect of passing in an invalid resortId is currently undefined, but
	 * should be expected to pass without an exception, without side effect, and
	 * without effect.
	 * 
	 * @param resortId
	 * @param resortNotifyConditionsId
	 */
	public void setNotificationsServerId(int resortId, int resortNotifyConditionsId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues(1);
		values.put(NOTIFY_CONDITIONS_SERVER_ID_COLUMN, resortNotifyConditionsId);
		String whereClause = " (" + RESORT_ID_COLUMN + " = " + resortId + ")";
		db.updateWithOnConflict(RESORTS_TABLE_NAME, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder resortsTableBuilder = new StringBuilder();
		// An fts3 table ignores declared column types, so every column can be searched with MATCH.
		resortsTableBuilder.append("CREATE VIRTUAL TABLE " + RESORTS_TABLE_NAME
				+ " USING fts3 (");
		resortsTableBuilder.append(RESORT_NAME_COLUMN + " TEXT, ");
		resortsTableBuilder.append(RESORT_ID_COLUMN + " INTEGER, ");
		resortsTableBuilder.append(LATITUDE_COLUMN + " REAL, ");
		resortsTableBuilder.append(LONGITUDE_COLUMN + " REAL, ");
		resortsTableBuilder.append(CITY_COLUMN + " TEXT, ");
		resortsTableBuilder.append(STATE_NAME_COLUMN + " TEXT, ");
		resortsTableBuilder.append(FAVORITE_COLUMN + " TEXT, ");
		resortsTableBuilder.append(NOTIFY_CONDITIONS_COLUMN + " INTEGER, ");
		resortsTableBuilder.append(NOTIFY_CONDITION_SNOW_DEPTH_COLUMN + " INTEGER, ");
		resortsTableBuilder.append(NOTIFY_CONDITIONS_SERVER_ID_COLUMN + " INTEGER, ");
		resortsTableBuilder.append(SEARCH_COLUMN + " TEXT");

		// Close the formatting.
		resortsTableBuilder.append(")");

		db.execSQL(resortsTableBuilder.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		UberLog.w("Example", "Upgrading database, this will drop tables and recreate.");
		// A version change drops the table, so favorites and notification settings are lost and
		// the table starts empty.
		db.execSQL("DROP TABLE IF EXISTS " + RESORTS_TABLE_NAME);
		onCreate(db);
	}

	@Override
	public synchronized void close() {
		// The database is closed only when the last reference is released. The singleton is then
		// cleared so that the next getSingleton builds a new helper.
		referenceCount--;
		if (0 == referenceCount) {
			super.close();
			DatabaseHelper.databaseHelper = null;
		}
	}

	public synchronized Cursor getCursorForNearbyResorts(String[] projection, String selection, String[] selectionArgs){
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(DatabaseHelper.RESORTS_TABLE_NAME);
		// Rebuilt so distance_sorter uses the location from the latest setNearbyCalculationColumns
		// call.
		columnMap = buildColumnMap();
		builder.setProjectionMap(columnMap);
		// The ORDER BY term names the distance_sorter alias, so the projection must include that
		// column. At most NEARBY_ROW_LIMIT rows are returned.
		Cursor cursor = builder.query(
				getReadableDatabase(), 
				projection, 
				selection, 
				selectionArgs, 
				null, //no grouping 
				null, //no having 
				DatabaseHelper.DISTANCE_SORTER_COLUMN + " ASC", 
				String.valueOf(NEARBY_ROW_LIMIT));
		if (null != cursor) {
			if (!cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

	protected synchronized Cursor getCursorForDefaultResorts(String[] projection, String selection, String[] selectionArgs){
		columnMap = buildColumnMap();
		Map<String, String> projectionMap = new HashMap<String, String>(columnMap);
		// No location is known here, so the distance expression is left out of the projection.
		projectionMap.remove(DISTANCE_SORTER_COLUMN);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(DatabaseHelper.RESORTS_TABLE_NAME);
		builder.setProjectionMap(projectionMap);
		// The caller's selection is appended directly after this clause, so it must begin with its
		// own connector, such as " AND ...".
		String defaultSelection = RESORT_NAME_COLUMN + " LIKE ?";
		if (null != selection) {
			defaultSelection += selection;
		}
		// This LIKE pattern matches names that start with Whistler. The caller's args follow it,
		// matching the placeholder order.
		String[] defaultSelectionArgs = {
				RESORT_NAME_WHISTLER + PERCENT_SYMBOL
		};
		if (null != selectionArgs) {
			defaultSelectionArgs = ArrayUtils.concat(defaultSelectionArgs, selectionArgs);
		}
		Cursor cursor = builder.query(
				getReadableDatabase(),
				projection, 
				defaultSelection, 
				defaultSelectionArgs, 
				null, //no grouping 
				null, //no having 
				null, //no ordering
				String.valueOf(DEFAULT_ROW_LIMIT));
		if (null == cursor) {
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Populates the database with the resorts in the given list in a single
	 * transaction.
	 *
	 * @param resortList List of resorts to be loaded into the database.
	 */
	public void loadDatabase(List<Resort> resortList) {
		try {
			// All inserts share one transaction. If any insert throws, setTransactionSuccessful is
			// skipped and endTransaction rolls the whole load back.
			getWritableDatabase().beginTransaction();
			for (Resort resort : resortList) {
				insertResort(resort);
			}

			getWritableDatabase().setTransactionSuccessful();
		} finally {
			getWritableDatabase().endTransaction();
		}
	}

	private void insertResort(Resort resort) {
		String resortName = resort.getName();
		String resortState = resort.getStateName();
		String resortCity = resort.getCity();

		final int VALUES_SIZE = 11;
		ContentValues values = new ContentValues(VALUES_SIZE);
		values.put(DatabaseHelper.RESORT_NAME_COLUMN, resortName);
		values.put(DatabaseHelper.RESORT_ID_COLUMN, resort.getId());
		values.put(DatabaseHelper.LATITUDE_COLUMN, resort.getLatitude());
		values.put(DatabaseHelper.LONGITUDE_COLUMN, resort.getLongitude());
		values.put(DatabaseHelper.CITY_COLUMN, resortCity);
		values.put(DatabaseHelper.STATE_NAME_COLUMN, resortState);
		values.put(DatabaseHelper.FAVORITE_COLUMN, resort.isFavorite() ? DatabaseHelper.FAVORITE_TRUE : DatabaseHelper.FAVORITE_FALSE);
		values.put(DatabaseHelper.NOTIFY_CONDITIONS_COLUMN, BOOLEAN_FALSE);
		// These notification defaults (depth 3, server id -1) are the same ones unmarkAsFavorite
		// writes back.
		values.put(DatabaseHelper.NOTIFY_CONDITION_SNOW_DEPTH_COLUMN, Resort.NOTIFY_CONDITION_SNOW_DEPTH_MIN);
		values.put(DatabaseHelper.NOTIFY_CONDITIONS_SERVER_ID_COLUMN, Resort.NOTIFY_CONDITIONS_SERVER_ID_NOT_SET);
		// Holds "city name state" joined with spaces.
		values.put(DatabaseHelper.SEARCH_COLUMN, resortCity + " " + resortName + " " + resortState);

		getWritableDatabase().insertWithOnConflict(DatabaseHelper.RESORTS_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Reads the _ID alias, so the cursor must come from a query using the column map. Returns at
	 * most maxRows ids from the first rows and restores the cursor's position afterward.
	 */
	public static int[] extractResortIds(Cursor cursor, int maxRows) {
		int initialPosition = cursor.getPosition();
		int numRows = Math.min(maxRows, cursor.getCount());
		int[] results = new int[numRows];
		cursor.moveToFirst();
		for (int i = 0; i < numRows; i++) {
			int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
			int resortId = cursor.getInt(columnIndex);
			results[i] = resortId;
			cursor.moveToNext();
		}
		cursor.moveToPosition(initialPosition);
		return results;
	}
}
