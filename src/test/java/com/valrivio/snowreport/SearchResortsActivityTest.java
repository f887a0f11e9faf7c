/*
 * Drives the search screen opened near Seattle. It covers typed text narrowing the list to one
 * resort, that row's click, star and map actions, a nearby list that reloads late, a search with
 * no match, and clearing the text. The Before method leaves every test on ten nearby rows under
 * the nearby title. type then enters text and requires a single matching row. rows reads a chosen
 * column from the adapter's cursor, so the same helper gives names or favourite flags. rowView
 * builds a row from the adapter instead of taking one from the laid-out list.
 */
package com.valrivio.snowreport;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: typed text finds resorts; a row opens its details, the star favourites it and the map
 * button opens the map. Also the search rules: late loads, an empty search and one with no match.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResortsActivityTest {
    private Application mApp;
    private SearchResortsActivity mSearch;

    @Before
    public void openSearchNearSeattle() throws Exception {
        AppHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        AppHost.runServices();
        // Robolectric's Geocoder has no backend (each lookup times out), so the search uses the text alone.
        ShadowGeocoder.setIsPresent(false);
        mSearch = (SearchResortsActivity) AppHost.open(SearchResortsActivity.getIntentStartMe(mApp));
        AppHost.setLocation(47.61, -122.33);
        // Ten rows near Seattle, nearest first, must be in place before each test starts.
        AppHost.waitUntil(() -> rows().size() == 10);
        assertEquals("The Summit at Snoqualmie", rows().get(0));
        assertEquals(mApp.getString(R.string.resorts_nearby_title), mSearch.getSupportActionBar().getTitle());
    }

    @Test
    public void typedTextFindsResortWhoseRowOpensDetailsStarsAndMaps() throws Exception {
        type("vail");
        assertEquals(mApp.getString(R.string.search_results_text), mSearch.getSupportActionBar().getTitle());

        View row = rowView(0);
        // The row is built off-screen by rowView; performItemClick still calls the list's
        // item-click listener, which must start details for the single result, id 2.
        list().performItemClick(row, 0, 0);
        ResortDetail opened = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(ResortDetailActivity.INTENT_EXTRA_RESORT);
        assertEquals(2, opened.getId());
        assertEquals("Vail", opened.getName());

        row.findViewById(R.id.favorites_button).performClick();
        AppHost.runServices();
        assertEquals("Vail", FavoriteResortsRegistry.getFavoriteResorts(mApp).get(0).getName());
        DatabaseHelper db = DatabaseHelper.getSingleton(mApp);
        assertTrue(db.fetchResort(2).isFavorite());
        db.close();
        // The list loads again with the star on; a second tap removes the favourite.
        AppHost.waitUntil(() -> rows("favorite").equals(Collections.singletonList("true")));
        // A fresh row view is built from the reloaded cursor, so its star already reflects the
        // favourite before the second tap.
        rowView(0).findViewById(R.id.favorites_button).performClick();
        // The removal must show in the registry right after the tap, with no services run in
        // between.
        assertTrue(FavoriteResortsRegistry.getFavoriteResorts(mApp).isEmpty());

        shadowOf(mSearch).clickMenuItem(R.id.view_as_map_item);
        Intent map = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ResortMapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the listed resorts as a parcelable list, which here holds only the
        // single search result.
        ArrayList<Resort> mapped = map.getParcelableArrayListExtra(ResortMapActivity.INTENT_RESORTS_LIST_KEY);
        assertEquals("Vail", mapped.get(0).getName());
        assertEquals(1, mapped.size());
    }

    @Test
    public void rowOpensTheResortItShowsAfterALateNearbyLoad() throws Exception {
        // Captured before typing, while the list still shows the nearby resorts.
        Cursor nearby = ((CursorAdapter) list().getAdapter()).getCursor();
        type("vail");
        // The nearby list loads again after the search results are shown (its content changed).
        mSearch.getSupportLoaderManager().getLoader(200).onContentChanged();
        AppHost.waitUntil(nearby::isClosed);

        // Even after the nearby reload, the list must still hold the one search result, and its
        // row must open that resort rather than a nearby one.
        assertEquals("[Vail]", rows().toString());
        list().performItemClick(rowView(0), 0, 0);
        ResortDetail opened = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(ResortDetailActivity.INTENT_EXTRA_RESORT);
        assertEquals("Vail", opened.getName());
    }

    @Test
    public void noMatchSaysSoAndEmptySearchShowsNearbyAgain() throws Exception {
        ((EditText) mSearch.findViewById(R.id.search_edit_text)).setText("zzq");
        String noResults = mApp.getString(R.string.no_results);
        // The text zzq matches nothing, so the list must be empty and show the no-results text,
        // with the loading text gone.
        AppHost.waitUntil(() -> rows().isEmpty() && AppHost.describe(mSearch).contains(noResults));
        assertFalse(AppHost.describe(mSearch).contains(mApp.getString(R.string.search_resorts_loading)));

        // Clearing the text shows the nearby resorts again.
        ((EditText) mSearch.findViewById(R.id.search_edit_text)).setText("");
        // Empty text must restore the nearby list and its title, as in the Before method.
        AppHost.waitUntil(() -> rows().size() == 10);
        assertEquals("The Summit at Snoqualmie", rows().get(0));
        assertEquals(mApp.getString(R.string.resorts_nearby_title), mSearch.getSupportActionBar().getTitle());
    }

    private void type(String text) throws Exception {
        ((EditText) mSearch.findViewById(R.id.search_edit_text)).setText(text);
        // Every search typed in these tests must leave exactly one row.
        AppHost.waitUntil(() -> rows().size() == 1);
        assertEquals("[Vail]", rows().toString());
    }

    private ListView list() {
        return (ListView) mSearch.findViewById(R.id.resorts_list_view);
    }

    private View rowView(int position) {
        // getView with a null convert view builds a new row on each call, bound to the cursor row
        // at that position.
        return list().getAdapter().getView(position, null, list());
    }

    private List<String> rows() {
        return rows(SearchManager.SUGGEST_COLUMN_TEXT_1);
    }

    private List<String> rows(String column) {
        List<String> names = new ArrayList<>();
        // With no adapter yet, the cursor is null and the result is empty. Here the adapter is the
        // CursorAdapter itself, with no header wrapper.
        Cursor cursor = list().getAdapter() == null ? null : ((CursorAdapter) list().getAdapter()).getCursor();
        // moveToPosition returns false past the last row, which ends the loop.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            names.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return names;
    }
}
