package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valrivio.snowreport.fragment.ResortDetailFragment;
import com.valrivio.snowreport.fragment.ResortInfoFragment;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.ui.ResortInfoActionHelper;

/**
 * The activity that holds our {@link ResortDetailFragment}.
 */
public class ResortDetailActivity extends BaseActivity implements
        ResortDetailFragment.OnResortLoadedListener, ResortInfoFragment.OnResortInfoLinkClickListener {

    /**
     * Resort id int argument. If you pass this, the resort is loaded by its
     * id in the {@link ResortDetailFragment}.
     */
    public final static String INTENT_EXTRA_RESORT_ID_INT = "resort_id";

    /**
     * If you know the actual {@link ResortDetail} object,
     * you can use this argument instead of the resort id argument.
     */
    public final static String INTENT_EXTRA_RESORT = "actualResort";

    /** Our current {@link ResortDetail} object. */
    private ResortDetail mResortDetail;

    /**
     * Built when the activity object is constructed, before onCreate.
     */
    private ResortInfoActionHelper mResortInfoActionHelper = new ResortInfoActionHelper(this);

    /**
     * Starts this activity.
     * 
     * @param context
     *            - the context.
     * @param currentResort
     *            - the resort object.
     * 
     * @return - the intent.
     */
    public static Intent startActivityIntent(Context context,
            ResortDetail currentResort) {
        Intent resortDetailIntent = new Intent(context,
                ResortDetailActivity.class);
        resortDetailIntent.putExtra(INTENT_EXTRA_RESORT, currentResort);
        return resortDetailIntent;
    }

    /**
     * Starts this activity using a resort id.
     * 
     * @param context
     *            - the context.
     * @param resortIdint
     *            - the resort id.
     * 
     * @return - the intent.
     */
    public static Intent startActivityIntent(Context context, int resortIdint) {
        Intent resortDetailIntent = new Intent(context,
                ResortDetailActivity.class);

        resortDetailIntent.putExtra(INTENT_EXTRA_RESORT_ID_INT, resortIdint);

        return resortDetailIntent;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.resort_detail_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We don't need a background...
        getWindow().setBackgroundDrawable(null);

        Intent intent = getIntent();
        // Null when the activity was started by resort id.
        mResortDetail = intent.getParcelableExtra(INTENT_EXTRA_RESORT);

        setupResortDetailFragment(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Updates the title once the base class setup has finished. When started by id, the title
        // waits for onResortLoaded.
        if (mResortDetail != null) {
            invalidateActionBarTitle();
        }
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_resort);
    }

    @Override
    public void onResortLoaded(final ResortDetail resort) {
        mResortDetail = resort;
        invalidateActionBarTitle();
    }

    @Override
    public void onResortInfoLinkClick(ResortInfoFragment.ResortInfoDetails resortInfoDetails) {
        // mResortDetail is still null if the resort has not loaded yet.
        mResortInfoActionHelper.handleAction(resortInfoDetails, mResortDetail);
    }

    @Override
    protected String getActionBarTitle() {
        // The title stays empty until a resort is known.
        String title = "";

        if (mResortDetail != null) {
            title = mResortDetail.getName();
        }

        return title;
    }

    private void setupResortDetailFragment(Intent intent) {
        // After recreation the FragmentManager restores the existing fragment. Adding another
        // would duplicate it.
        if (getSupportFragmentManager().findFragmentById(
                R.id.resort_detail_fragment_container) == null) {
            ResortDetailFragment fragment;

            if (mResortDetail != null) {
                invalidateActionBarTitle();
                fragment = ResortDetailFragment.newInstance(mResortDetail,
                        true);
            } else {
                // -1 when the intent carries neither extra.
                int currentResortInt = intent.getIntExtra(
                        INTENT_EXTRA_RESORT_ID_INT, -1);
                fragment = ResortDetailFragment.newInstance(currentResortInt,
                        true);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.resort_detail_fragment_container, fragment)
                    .commit();
        }
    }

    /**
     * Google Analytics track view page (resort detail info).
     * 
     * @param resort
     *            - the viewed resort.
     */
    void gaTrackViewDetail(ResortDetail resort) {
        // resort must be non-null, since its name is the event label.
        Tracker tracker = ReiSnowReportApplication.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
            .setCategory(getString(R.string.event_category_resort))
            .setAction(getString(R.string.event_action_view_detail))
            .setLabel(resort.getName())
            .build());
    }
}
