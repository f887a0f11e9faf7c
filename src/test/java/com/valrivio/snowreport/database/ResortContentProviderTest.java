/*
 * Robolectric tests that query ResortContentProvider through the application's ContentResolver
 * after a fresh process has run its startup services, which load the database. A word search
 * passes its terms in selectionArgs: one word, or a word followed by latitude and longitude.
 * NEARBY_URI depends on setNearbyCalculationColumns being called first. The second test checks
 * that no match gives a null cursor, and that a missing query or an unknown path raises
 * IllegalArgumentException. names() turns a cursor into a bracketed list of its
 * SUGGEST_COLUMN_TEXT_1 values and closes it.
 */
package com.valrivio.snowreport.database;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.valrivio.snowreport.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Job 25: the resort provider's queries over the database that the start loads from Resort.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ResortContentProviderTest {
    /**
     * Set in setUp from the application after the database load has run.
     */
    private ContentResolver mResolver;

    @Before
    public void loadDatabase() throws Exception {
        AppHost.newProcess();
        // The application has started the database load.
        AppHost.runServices();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void resortsNearbyDefaultAndSuggestionQueries() {
        // Word search matches the start of a name, a city or a state, sorted by name.
        assertEquals("[Aspen Snowmass, Breckenridge, Vail]",
                names(mResolver.query(ResortContentProvider.CONTENT_URI, null, null, new String[] {"colo"}, null)));
        // A word that matches just one resort.
        assertEquals("[Crystal Mountain]",
                names(mResolver.query(ResortContentProvider.CONTENT_URI, null, null, new String[] {"enum"}, null)));
        // With a geocoded place (Seattle) the word matches come first, then the ten resorts nearest to it.
        assertEquals("[Vail, Crystal Mountain, Jackson Hole Mountain Resort, Mammoth Mountain, Mt. Bachelor,"
                        + " Mt. Hood Meadows, Palisades Tahoe, Snowbird, Stevens Pass, The Summit at Snoqualmie, Whistler Blackcomb]",
                names(mResolver.query(ResortContentProvider.CONTENT_URI, null, null, new String[] {"vail", "47.61", "-122.33"}, null)));

        // Sets the point the nearby query measures from; it must come before the NEARBY_URI query,
        // whose rows come nearest first.
        DatabaseHelper.setNearbyCalculationColumns(47.61, -122.33);
        assertEquals("[The Summit at Snoqualmie, Crystal Mountain, Stevens Pass, Mt. Hood Meadows, Whistler Blackcomb,"
                        + " Mt. Bachelor, Palisades Tahoe, Mammoth Mountain, Jackson Hole Mountain Resort, Snowbird]",
                names(mResolver.query(ResortContentProvider.NEARBY_URI, null, "SELECT *,", new String[] {}, null)));
        // The default URI answers with a single resort.
        assertEquals("[Whistler Blackcomb]", names(mResolver.query(ResortContentProvider.DEFAULT_URI, null, null, null, null)));

        // The suggestion URI is the authority, the search suggestion path and the typed text; the
        // upper-case argument still matches Stevens Pass.
        Cursor suggestions = mResolver.query(Uri.parse("content://" + ResortContentProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "/ste"), null, null, new String[] {"STE"}, null);
        suggestions.moveToFirst();
        assertEquals("Stevens Pass", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("Skykomish, Washington", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // Suggestion rows carry the resort's id in _id, 12 here.
        assertEquals(12, suggestions.getInt(suggestions.getColumnIndex("_id")));
        suggestions.close();
    }

    @Test
    public void noMatchGivesNoCursorAndBadQueriesAreRefused() {
        // No matching row gives null rather than an empty cursor.
        assertNull(mResolver.query(ResortContentProvider.CONTENT_URI, null, null, new String[] {"zzq"}, null));
        try {
            // A word search with null selectionArgs is refused.
            mResolver.query(ResortContentProvider.CONTENT_URI, null, null, null, null);
            fail("a word search without its query was answered");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // A path the provider does not know is refused.
            mResolver.query(Uri.parse("content://" + ResortContentProvider.AUTHORITY + "/lifts"), null, null, null, null);
            fail("an unknown path was answered");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    private static String names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        // Walks the rows from the first; an empty cursor gives "[]", and a null cursor throws
        // NullPointerException.
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        cursor.close();
        return names.toString();
    }
}
