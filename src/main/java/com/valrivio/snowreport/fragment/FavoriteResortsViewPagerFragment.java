/*
 * Shows the user's favorite resorts as swipeable pages with a dot indicator, reloading them
 * through a loader each time the fragment resumes. The loader result decides whether the pager or
 * the add-favorite button is shown. The adapter is rebuilt only when the result differs from the
 * list already held. As the pager settles on a page, the adapter records that resort's id and
 * posts a one-shot runnable on the main handler that tells the host activity which resort is
 * primary; a pending post is cancelled on pause. The host activity gets these events, and the
 * view-as-list click, only if it implements the matching listener interfaces.
 */
package com.valrivio.snowreport.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.loader.FavoriteResortsDetailsLoaderCallbacks;
import com.valrivio.snowreport.loader.LoaderIds;
import com.valrivio.snowreport.model.ResortDetail;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteResortsViewPagerFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Argument key for the resort to open on; when it is absent the id stays -1 and the first page
     * is used.
     */
    private static final String ARG_SELECTED_RESORT_ID = "selectedResortId";

    /* package */ IconPageIndicator mIconIndicator;
    private ViewPager mPager;
    private View mViewAsListButton;
    private View mEmptyView;
    private View mAddFavoriteButton;
    /* package */ View mFavResortsFooter;

    /* package */ Handler mHandler = new Handler();
    /* package */ Runnable mOnPrimaryResortChangedCallback;

    /* package */ OnPrimaryResortChangedListener mOnPrimaryResortChangedListener;
    private OnViewAsListClickedListener mOnViewAsListClickedListener;
    /**
     * The list last handed to the adapter, compared with each loader result by equals; it holds
     * the loader's result by reference and can become null if the loader delivers null.
     */
    private List<ResortDetail> favoriteResortsList = new ArrayList<ResortDetail>();
    /* package */ int mSelectedResortId = -1;

    private class FavoriteResortsPagerAdapter extends FixedFragmentStatePagerAdapter
        implements IconPagerAdapter {

        private final List<ResortDetail> mResorts;

        public FavoriteResortsPagerAdapter(FragmentManager fm, List<ResortDetail> resorts) {
            super(fm);
            mResorts = resorts;
        }

        @Override
        public Fragment getItem(int position) {
            // A new detail fragment is built for each requested page, from the resort at that
            // position.
            return (mResorts == null) ? null : ResortDetailFragment.newInstance(mResorts.get(position), false, position);
        }

        @Override
        public int getCount() {
            return (mResorts != null) ? mResorts.size() : 0;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls this during layout and scrolling, not only when the page changes, so
            // the listener is reached through a coalescing post rather than called directly.
            super.setPrimaryItem(container, position, object);
            // A position past the end of the list gives a null resort, which resets the id to -1
            // and sends null to the listener.
            final ResortDetail resort = ((mResorts != null) && (position < mResorts.size())) ? mResorts.get(position) : null;
            mSelectedResortId = (resort != null) ? resort.getId() : -1;
            postOnPrimaryResortChanged(resort);
        }

        @Override
        public int getIconResId(int index) {
            // Every page shows the same dot drawable; the indicator marks the current one.
            return R.drawable.list_dot;
        }
    }

    public interface OnPrimaryResortChangedListener {
        public void onPrimaryResortChanged(final ResortDetail primaryResort);
    }

    public static FavoriteResortsViewPagerFragment newInstance() {
        FavoriteResortsViewPagerFragment fragment = new FavoriteResortsViewPagerFragment();

        //  Set Fragment Arguments
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static FavoriteResortsViewPagerFragment newInstance(final int selectedResortId) {
        FavoriteResortsViewPagerFragment fragment = new FavoriteResortsViewPagerFragment();

        //  Set Fragment Arguments
        Bundle args = new Bundle();
        args.putInt(ARG_SELECTED_RESORT_ID, selectedResortId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both listeners are optional; if the activity implements neither, page changes and clicks
        // are simply not reported.
        if (activity instanceof OnPrimaryResortChangedListener) {
            mOnPrimaryResortChangedListener = (OnPrimaryResortChangedListener) activity;
        }
        if (activity instanceof OnViewAsListClickedListener) {
            mOnViewAsListClickedListener = (OnViewAsListClickedListener) activity;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a notification still posted after detach finds no listener and does nothing.
        mOnPrimaryResortChangedListener = null;
        mOnViewAsListClickedListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Both factories set an arguments bundle, so the getInt call relies on the fragment being
        // built through one of them; with no saved id it falls back to -1.
        mSelectedResortId = args.getInt(ARG_SELECTED_RESORT_ID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorite_resorts_view_pager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mPager = (ViewPager) v.findViewById(R.id.favorite_resorts_view_pager);
        mIconIndicator = (IconPageIndicator) v.findViewById(R.id.titles);
        mViewAsListButton = v.findViewById(R.id.view_as_list_button);
        mViewAsListButton.setOnClickListener(this);
        mEmptyView = v.findViewById(android.R.id.empty);
        mAddFavoriteButton = v.findViewById(R.id.add_favorite_button);
        mFavResortsFooter = v.findViewById(R.id.fav_resorts_footer);

        mEmptyView.setBackgroundColor(getResources().getColor(R.color.global_theme_window_bg));

        //  Hide the viewpager and the add-favorite button until the resorts have been loaded
        mPager.setVisibility(View.GONE);
        mAddFavoriteButton.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the hierarchy and looked up again in onViewCreated.
        mFavResortsFooter = null;
        mPager = null;
        mIconIndicator = null;
        mEmptyView = null;
        mViewAsListButton = null;
        mAddFavoriteButton = null;
    }

    @Override
    public void onResume() {
        // initLoader reuses the loader with this id if one exists, so each resume asks for the
        // data again without starting a fresh loader.
        refreshListData();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Drops any primary-resort notification still queued so it is not delivered while paused.
        if (mOnPrimaryResortChangedCallback != null)
            mHandler.removeCallbacks(mOnPrimaryResortChangedCallback);

        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if ((v == mViewAsListButton) && (mOnViewAsListClickedListener != null)) {
            mOnViewAsListClickedListener.onViewAsListClicked();
        }
    }

    /* package */ void postOnPrimaryResortChanged(final ResortDetail primaryResort) {
        if (mOnPrimaryResortChangedCallback != null) {
            mHandler.removeCallbacks(mOnPrimaryResortChangedCallback);
        }

        mOnPrimaryResortChangedCallback = new Runnable() {
            @Override
            public void run() {
                if (mOnPrimaryResortChangedListener != null) {
                    mOnPrimaryResortChangedListener.onPrimaryResortChanged(primaryResort);
                }

                mHandler.removeCallbacks(mOnPrimaryResortChangedCallback);
                // Clearing the field after delivery lets the next post skip removing a runnable
                // that has already run.
                mOnPrimaryResortChangedCallback = null;
            }
        };

        mHandler.post(mOnPrimaryResortChangedCallback);
    }

    private void refreshListData() {
        final ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();
        // With no activity, nothing is loaded.
        if (actionBarActivity != null) {
            // A new callbacks object is made on each resume, but all of them feed the same
            // favoriteResortDetailsCallback.
            final FavoriteResortsDetailsLoaderCallbacks loaderCallbacks = new FavoriteResortsDetailsLoaderCallbacks(getActivity(), favoriteResortDetailsCallback);
            getLoaderManager().initLoader(LoaderIds.FAVORITE_RESORTS_DETAILS_LOADER_ID, null, loaderCallbacks);
        }
    }

    private final FavoriteResortsDetailsLoaderCallbacks.Callback favoriteResortDetailsCallback = new FavoriteResortsDetailsLoaderCallbacks.Callback() {
        @Override
        public void loadComplete(List<ResortDetail> result) {
            onResortsLoaded(result);
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void onResortsLoaded(List<ResortDetail> result) {
        ActionBarActivity actionBarActivity = (ActionBarActivity) getActivity();

        if (actionBarActivity != null) {
            // The spinner in the action bar is hidden once data arrives, whether or not the list
            // is empty.
            actionBarActivity.setSupportProgressBarIndeterminateVisibility(false);
        }

        //  Show the viewpager only when there are resorts; otherwise offer to add a favorite
        final boolean isEmpty = ((result == null) || result.isEmpty());
        if (isEmpty) {
            mPager.setVisibility(View.GONE);
            mAddFavoriteButton.setVisibility(View.VISIBLE);
        } else {
            mPager.setVisibility(View.VISIBLE);
            mAddFavoriteButton.setVisibility(View.GONE);
        }

        FavoriteResortsPagerAdapter adapter = (FavoriteResortsPagerAdapter) mPager.getAdapter();
        // Rebuilds when there is no adapter yet, when either list is null, or when the lists
        // differ by equals. For example, the first load after the view is created has no adapter,
        // so it rebuilds; a later reload that returns an equal list keeps the existing pages and
        // position.
        boolean hasContentChanged = ((adapter == null) || (result == null) || (favoriteResortsList == null)
                || !result.equals(favoriteResortsList));
        if (hasContentChanged) {
            favoriteResortsList = result;
            int selectedItem = 0; //  Default to the first resort
            if (mSelectedResortId != -1) {
                // If the saved resort is no longer in the list, the -1 returned here is turned
                // into page 0 below.
                selectedItem = ResortDetail.findResortIndexById(result, mSelectedResortId);
            }
            if (selectedItem == -1)
                selectedItem = 0;

            // The child fragment manager is used because the page fragments are nested inside this
            // fragment.
            FavoriteResortsPagerAdapter newAdapter = new FavoriteResortsPagerAdapter(getChildFragmentManager(), result);

            mPager.setAdapter(newAdapter);
            // The indicator is rebound after each adapter swap so it counts the new pages.
            mIconIndicator.setViewPager(mPager);

            //  Move the ViewPager to the "currently-selected" item
            mPager.setCurrentItem(selectedItem);
            mIconIndicator.notifyDataSetChanged();
        }
    }

    public interface OnViewAsListClickedListener {
        public void onViewAsListClicked();
    }
}
