/*
 * Shows a resort's trail map. The resort arrives as a parcelable ResortDetail extra together with
 * a stand-alone flag. The resort name feeds the title, the screen name and page-view tracking, and
 * the flag decides how Up behaves.
 */
package com.valrivio.snowreport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;

public class TrailMapActivity extends BaseActivity {

    public static final String INTENT_EXTRA_RESORT_DETAIL = "resortDetail";
    public static final String INTENT_EXTRA_IS_STAND_ALONE = "isStandAlone";

    public static Intent startActivityIntent(Context context, ResortDetail resortDetail, boolean isStandAlone) {
        Intent intent = new Intent(context, TrailMapActivity.class);
        intent.putExtra(INTENT_EXTRA_RESORT_DETAIL, resortDetail);
        intent.putExtra(INTENT_EXTRA_IS_STAND_ALONE, isStandAlone);
        return intent;
    }

    /**
     * Lets the sensor rotate the screen to any orientation on API 9 and above; the lint
     * suppression covers using a constant newer than the minimum SDK.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResortDetail resortDetail = getIntent().getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL);
        // Tracked on every resume, with the resort name passed as both of the event's extra
        // values.
        new TrackPageViewEvent("resort trail maps", resortDetail.getName(), resortDetail.getName()).trackEvent(getApplication());
    }

    @Override
    protected String getActionBarTitle() {
        ResortDetail resortDetail = getIntent().getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL);
        // Without a detail, the title is a single space followed by the trail map string.
        String resortName = "";
        if (resortDetail != null) {
            resortName = resortDetail.getName();
        }
        return resortName + " " + getString(R.string.trailmap_title);
    }

    @Override
    protected String getScreenName() {
        ResortDetail resortDetail = getIntent().getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL);
        // The resort name, or an empty string, fills the screen name format.
        return getString(R.string.screen_name_resort_trail_maps, resortDetail != null ? resortDetail.getName() : "");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.trail_map_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Defaults to false, so an intent without the flag finishes on Up.
                boolean isStandAlone = getIntent().getBooleanExtra(INTENT_EXTRA_IS_STAND_ALONE, false);
                // When not stand-alone, Up just finishes and returns to whichever screen started
                // this one; when stand-alone, it falls through to default so the base class
                // handles Up.
                if (!isStandAlone) {
                    finish();
                    break;
                }
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
}
