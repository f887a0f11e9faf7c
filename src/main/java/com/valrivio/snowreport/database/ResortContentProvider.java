/*
 * Read-only ContentProvider in front of DatabaseHelper. Incoming URIs are matched to four codes.
 * query sends word searches, search-suggestion requests, nearby lists and default lists to the
 * matching helper query and returns its Cursor. getType resolves only the search and suggestion
 * URIs. insert, delete and update change nothing.
 */
package com.valrivio.snowreport.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class ResortContentProvider extends ContentProvider {
    public static final String DEFAULT_PATH = "default";
    public static final String NEARBY_PATH = "nearby";
    public static final String RESORTS_PATH = "resorts";
    public static final String RESORTS_MIME_TYPE = "vnd.android.cursor.item/vnd.rei.snowreport.database.resorts";
    // UriMatcher stuff
    private static final int SEARCH_WORDS = 0;
    private static final int SEARCH_SUGGEST = 1;
    private static final int NEARBY_RESORTS = 2;
    private static final int DEFAULT_RESORTS = 3;
    public static String AUTHORITY = "com.valrivio.snowreport.database.ResortContentProvider";
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/" + RESORTS_PATH);
    public static final Uri NEARBY_URI = Uri
            .parse("content://" + AUTHORITY + "/" + NEARBY_PATH);
    public static final Uri DEFAULT_URI = Uri
            .parse("content://" + AUTHORITY + "/" + DEFAULT_PATH);
    /**
     * Built while the class initialises. AUTHORITY and the path constants are assigned earlier in
     * the declaration order, so they are set by then.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();
    private DatabaseHelper resortDatabase;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, RESORTS_PATH, SEARCH_WORDS);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, NEARBY_PATH, NEARBY_RESORTS);
        matcher.addURI(AUTHORITY, DEFAULT_PATH, DEFAULT_RESORTS);
        return matcher;
    }


    @Override
    public boolean onCreate() {
        // Takes the shared helper instance; no database work runs here, and the method always
        // reports success.
        resortDatabase = DatabaseHelper.getSingleton(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                assertSelectionArgsNotNull(uri, selectionArgs);
                // More than one argument selects the location search. It reads index 1 as latitude
                // and index 2 as longitude, parsed as doubles. For example {"crystal", "46.9",
                // "-121.5"} searches for "crystal" near that point. A non-numeric coordinate
                // throws NumberFormatException.
                if (selectionArgs.length > 1) {
                    cursor = search(selectionArgs[0], Double.parseDouble(selectionArgs[1]), Double.parseDouble(selectionArgs[2]));
                } else {
                    cursor = search(selectionArgs[0]);
                }
                break;
            case SEARCH_SUGGEST:
                assertSelectionArgsNotNull(uri, selectionArgs);
                // Only selectionArgs[0] is read as the query text. A text segment in the URI path
                // is not used.
                cursor = getSuggestions(selectionArgs[0]);
                break;
            case NEARBY_RESORTS:
                // This branch and the next pass selectionArgs on without the null check the search
                // branches use.
                cursor = resortDatabase.getCursorForNearbyResorts(selectionArgs, null, selectionArgs);
                break;
            case DEFAULT_RESORTS:
                cursor = resortDatabase.getCursorForDefaultResorts(selectionArgs, null, selectionArgs);
                break;
            default:
                // Any URI outside the four registered patterns is rejected rather than given an
                // empty cursor.
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        return cursor;
    }

    private static void assertSelectionArgsNotNull(Uri uri, String[] selectionArgs) {
        if (selectionArgs == null) {
            throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
        }
    }

    private Cursor getSuggestions(String query) {
        // Lowercases with Locale.US so the result does not depend on the device locale, where for
        // example Turkish rules map "I" to a dotless "ı".
        String queryLower = query.toLowerCase(Locale.US);

        // _ID and the two SearchManager text columns are what the search framework reads from a
        // suggestion cursor. The remaining columns carry the resort's own data.
        String [] columns = new String [] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                "name",
                "resortId",
                "favorite",
                "latitude",
                "longitude"
        };

        Cursor cursor = resortDatabase.getWordMatches(queryLower, columns);
        return cursor;
    }

    private Cursor search(String query, double latitude, double longitude) {
        String queryLower = query.toLowerCase(Locale.US);

        String [] columns = new String [] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                "name",
                "resortId",
                "favorite",
                "latitude",
                "longitude"
        };

        Cursor cursor = resortDatabase.getWordAndNearbyLocationMatches(queryLower, latitude, longitude, columns);
        return cursor;
    }

    /**
     * Single-argument search runs the same word match and columns as getSuggestions.
     */
    private Cursor search(String query) {
        String queryLower = query.toLowerCase(Locale.US);

        String [] columns = new String [] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                "name",
                "resortId",
                "favorite",
                "latitude",
                "longitude"
        };

        Cursor cursor = resortDatabase.getWordMatches(queryLower, columns);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Only the search and suggestion codes have a MIME type. The nearby and default URIs,
        // although query accepts them, throw here.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_WORDS:
                type = RESORTS_MIME_TYPE;
                break;
            case SEARCH_SUGGEST:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        return type;

    }

    /**
     * Returns null to report that no row was inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // do nothing
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // do nothing
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // do nothing
        return 0;
    }

    /**
     * Package-private accessor that exposes the helper chosen in onCreate.
     */
    DatabaseHelper getHelperForTest() {
        return resortDatabase;
    }
}
