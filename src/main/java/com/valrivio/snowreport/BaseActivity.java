package com.valrivio.snowreport;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanvenix.uberutils.UberRateUtil;
import com.urbanairship.UAirship;

/**
 * Base for every screen: sets the layout and action bar title from subclass hooks, reports start
 * and stop to UAirship analytics, and sends a screen view for each resume with a non-null screen
 * name.
 */
public abstract class BaseActivity extends ActionBarActivity {
    private static final int DIALOG_ID = 326;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        // With readAgain false, the XML defaults are applied only the first time, so values the
        // user has already changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        getSupportActionBar().setTitle(getActionBarTitle());
    }

    @Override
    protected void onStart() {
        super.onStart();
        UAirship.shared().getAnalytics().activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        UAirship.shared().getAnalytics().activityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rate dialog is built only in onCreateDialog under DIALOG_ID, so the id passed here
        // must stay the same as that case.
        UberRateUtil.getInstance().hitAndStartTimer(this, DIALOG_ID);
        String screenName = getScreenName();
        if (screenName != null) {
            Tracker t = ReiSnowReportApplication.getTracker();
            t.setScreenName(getScreenName());
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    @Override
    protected void onPause() {
        // Stops the timer that onResume started, so the pair stays balanced on each pause.
        UberRateUtil.getInstance().stopTimer();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID:
                dialog = UberRateUtil.getInstance().showRateDialog(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The title is otherwise set only in onCreate; call this whenever a value getActionBarTitle
     * reads has changed.
     */
    protected final void invalidateActionBarTitle() {
        getSupportActionBar().setTitle(getActionBarTitle());
    }

    // subclassers should implement this method to return the
    // integer that specifies the content view
    protected abstract int getLayoutResourceId();

    // subclasses should implement this method to return the string
    // to be shown as the action bar title
    protected abstract String getActionBarTitle();

    // subclasses should implement this method to return the
    // screen name, which can later be retrieved from google analytics
    // screens. if null is returned, events are not sent for the screen
    protected abstract String getScreenName();
}
