/*
 * Shows the favourite resorts' details in a list fed by a loader. A tap hands the resort to the
 * host activity. A long press starts a multi-select action mode whose menu removes the checked
 * resorts. Removal asks CreateDatabaseIntentService to unmark each favourite and updates
 * FavoriteResortRegistryManager, then restarts the loader so the list rereads. The adapter, not
 * the ListView, holds the checked state, and mActionMode being non-null is what switches taps from
 * opening to checking.
 */
package com.valrivio.snowreport.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.database.CreateDatabaseIntentService;
import com.valrivio.snowreport.loader.FavoriteResortsDetailsLoaderCallbacks;
import com.valrivio.snowreport.loader.LoaderIds;
import com.valrivio.snowreport.manager.FavoriteResortRegistryManager;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.ui.EmptyViewHolder;
import com.valrivio.snowreport.ui.FavoriteResortsArrayAdapter;

import java.util.List;

public class FavoriteResortsListFragment extends ListFragment implements AdapterView.OnItemClickListener,
                                                ActionMode.Callback,  AdapterView.OnItemLongClickListener {

    public interface OnResortSelectedListener {
        void onResortSelected(ResortDetail resortDetail);
    }

    /**
     * Created on the first load result and reused afterwards; later results replace its contents.
     */
    private FavoriteResortsArrayAdapter mAdapter;
    /**
     * Null when the host activity does not implement the interface or after detach; taps outside
     * action mode then do nothing.
     */
    private OnResortSelectedListener mOnResortSelectedListener;
    /**
     * Non-null only while the contextual action bar is shown.
     */
    private ActionMode mActionMode;
    private EmptyViewHolder mEmptyViewHolder;

    public static FavoriteResortsListFragment newInstance() {
        return new FavoriteResortsListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional: the fragment works in any activity, but only implementing
        // hosts receive selections.
        if (activity instanceof OnResortSelectedListener) {
            mOnResortSelectedListener = (OnResortSelectedListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnResortSelectedListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_resorts_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        ListView lv = getListView();
        // Sets the list's multiple-choice mode, while the checked rows used for removal are the
        // adapter's, updated by toggleChecked.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnItemLongClickListener(this);
        lv.setOnItemClickListener(this);

        // Set the empty list view
        View emptyListView = v.findViewById(android.R.id.empty);
        mEmptyViewHolder = new EmptyViewHolder(emptyListView);
        // The list stays hidden behind a loading spinner until onResortsLoaded runs.
        mEmptyViewHolder.showLoadingSpinner();
        lv.setEmptyView(emptyListView);
        lv.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mEmptyViewHolder = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id, so coming back to the fragment does
        // not start a fresh load. refreshListData(true) forces a reload.
        refreshListData(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In action mode a tap toggles the row's check instead of opening the resort.
        if (mActionMode != null) {
            onItemCheckedClicked(position);
        } else if (mOnResortSelectedListener != null){
            ResortDetail resort = (ResortDetail) adapterView.getItemAtPosition(position);
            mOnResortSelectedListener.onResortSelected(resort);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        onItemCheckedClicked(position);
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    private boolean removeCheckedItems() {
        // A SparseBooleanArray can also hold positions mapped to false, so each key is checked
        // with get before it is used.
        SparseBooleanArray checkedItems = mAdapter.getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            final int index = checkedItems.keyAt(i);

            if (checkedItems.get(index, false)) {
                Resort resort = mAdapter.getItem(index);
                Context context = getActivity();
                // Each removal takes two paths: the service clears the database mark, and the
                // registry manager updates the in-memory favourites.
                Intent intent = CreateDatabaseIntentService.getIntentUnmarkFavorite(context, resort.getId());
                context.startService(intent);
                FavoriteResortRegistryManager.setFavorite(context, resort.getId(), false);
            }
        }
        return true;
    }

    private void refreshListData(boolean restart) {
        FavoriteResortsDetailsLoaderCallbacks loaderCallbacks =
                new FavoriteResortsDetailsLoaderCallbacks(getActivity(), favoriteResortDetailsCallback);
        if (restart) {
            // restartLoader drops the current loader's data and loads again. It is used after a
            // removal so the list reflects the change.
            getLoaderManager().restartLoader(LoaderIds.FAVORITE_RESORTS_DETAILS_LOADER_ID, null, loaderCallbacks);
        } else {
            getLoaderManager().initLoader(LoaderIds.FAVORITE_RESORTS_DETAILS_LOADER_ID, null, loaderCallbacks);
        }
    }

    /**
     * Kept in a field so each new FavoriteResortsDetailsLoaderCallbacks created in refreshListData
     * reports to the same method.
     */
    private final FavoriteResortsDetailsLoaderCallbacks.Callback favoriteResortDetailsCallback =
            new FavoriteResortsDetailsLoaderCallbacks.Callback() {

                @Override
                public void loadComplete(List<ResortDetail> resortDetails) {
                    onResortsLoaded(resortDetails);
                }
            };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void onResortsLoaded(List<ResortDetail> resortDetails) {
        final ListView lv = getListView();
        if (mAdapter == null) {
            mAdapter = new FavoriteResortsArrayAdapter(getActivity(), resortDetails);
            setListAdapter(mAdapter);
        } else {
            // Save position before clearing the data
            boolean hasChildViews = lv.getChildCount() > 0;
            int position = 0;
            int y = 0;
            if (hasChildViews) {
                position = lv.getFirstVisiblePosition();
                y = lv.getChildAt(0).getTop();
            }

            mAdapter.clear();
            mAdapter.addAll(resortDetails);

            if (hasChildViews) {
                lv.setSelectionFromTop(position, y);
            }
        }

        // Shown first, then hidden again when there are no results, so an empty list shows the
        // add-resort button instead.
        lv.setVisibility(View.VISIBLE);
        mEmptyViewHolder.hideLoadingSpinner();
        if (resortDetails == null || resortDetails.isEmpty()) {
            lv.setVisibility(View.GONE);
            mEmptyViewHolder.showAddResortButton();
        }
    }

    private void onItemCheckedClicked(int position) {
        mAdapter.toggleChecked(position);
        startActionModeIfNecessary();
    }

    private boolean startActionModeIfNecessary() {
        final boolean hasCheckedItems = mAdapter.hasCheckedItems();

        // Only these two transitions change the mode; otherwise the current mode stays as it is.
        if (mActionMode != null && !hasCheckedItems) {
            // there are no checked items on the list, so finish the action mode
            mActionMode.finish();
        } else if (mActionMode == null && hasCheckedItems) {
            // there are checked items on the list, so start a new action mode
            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(this);
        }

        return true;
    }

    private void clearSelection() {
        // Checks are cleared before finish, so the list is already unchecked when the bar closes.
        mAdapter.clearCheckedItems();

        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.removeFavorite:
                // Reads the checked positions before finish, because finishing the mode clears the
                // selection through onDestroyActionMode.
                removeCheckedItems();
                mActionMode.finish();
                refreshListData(true);
                break;
            default:
                itemHandled = false;
                break;
        }

        return itemHandled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.favorites_list_context_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The field is set to null before clearSelection, so clearSelection does not call finish
        // again on the mode that is already ending.
        if (mActionMode != null) {
            mActionMode = null;
            clearSelection();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
    }
}
