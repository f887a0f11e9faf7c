/*
 * Shows a resort's webcams in a layout containing a WebView, using a ResortDetail passed as a
 * parcelable extra for page-view tracking and the screen name. startActivityIntent builds the
 * launching intent; its stand-alone flag decides whether the home button closes this screen or is
 * passed on to BaseActivity. Back first walks the web view's history before leaving the activity.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;

/** loads a web page containing the webcams for a resort */
public class WebcamActivity extends BaseActivity
{

    /**
     * Extra keys shared by startActivityIntent and the reads in onCreate and
     * onOptionsItemSelected.
     */
    public static final String INTENT_EXTRA_RESORT_DETAIL = "resortDetail";
    public static final String INTENT_EXTRA_IS_STAND_ALONE = "isStandAlone";


    private ResortDetail mResortDetail;

    // builds the intent that starts this activity
    public static Intent startActivityIntent(Context context, ResortDetail resortDetail, boolean isStandAlone)
    {
        Intent startIntent = new Intent(context, WebcamActivity.class);
        startIntent.putExtra(INTENT_EXTRA_RESORT_DETAIL, resortDetail);
        startIntent.putExtra(INTENT_EXTRA_IS_STAND_ALONE, isStandAlone);
        return startIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null when the intent carries no resort; onResume and getScreenName then use an empty
        // name.
        mResortDetail = getIntent().getParcelableExtra(INTENT_EXTRA_RESORT_DETAIL);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        String resortName = "";
        if (mResortDetail != null)
        {
            resortName = mResortDetail.getName();
        }
        // track the page view: page name "resort webcams", section and modifier are the resort name
        new TrackPageViewEvent("resort webcams", resortName, resortName).trackEvent(getApplication());
    }

    @Override
    protected String getActionBarTitle()
    {
        return getString(R.string.webcams_title);
    }

    @Override
    protected String getScreenName()
    {
        String resortName = mResortDetail != null ? mResortDetail.getName() : "";
        return getString(R.string.screen_name_resort_webcams, resortName);
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.webcams_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // A missing flag reads as false, so home finishes the activity unless the caller
                // asked for stand-alone mode.
                if (!getIntent().getBooleanExtra(INTENT_EXTRA_IS_STAND_ALONE, false))
                {
                    finish();
                    handled = true;
                    break;
                }
                // stand-alone: let the base class handle the home button
            default:
                // Reached both for other items and, by fall-through from the home case, for home
                // in stand-alone mode.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        WebView webcamWebView = (WebView) findViewById(R.id.webcamWebView);
        // Back goes to the previous webcam page while one exists; for example, after following two
        // links, two presses step back before a third one closes the activity.
        if (webcamWebView.canGoBack())
        {
            webcamWebView.goBack();
        } else
        {
            super.onBackPressed();
        }
    }

}
