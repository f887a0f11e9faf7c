/*
 * Shows one web page inside WebContentFragment. createIntent packs a URL and a title string
 * resource id, onCreate hands the URL to the fragment found in the layout, and the URL also feeds
 * page-view tracking and the screen name.
 */
package com.valrivio.snowreport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;

import com.valrivio.snowreport.fragment.WebContentFragment;
import com.valrivio.snowreport.omniture.TrackPageViewEvent;

public class SimpleWebViewActivity extends BaseActivity {

    private static final String INTENT_URL = "intent_url";
    private static final String INTENT_TITLE = "intent_title";

    private String url = null;

    public static Intent createIntent(Context context, String url, int titleResourceId) {
        Intent intent = new Intent(context, SimpleWebViewActivity.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(INTENT_TITLE, titleResourceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getStringExtra(INTENT_URL);
        FragmentManager fm = getSupportFragmentManager();
        WebContentFragment frag = (WebContentFragment) fm.findFragmentById(R.id.web_content_frag);
        frag.setContent(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracked on every resume, with the URL passed as both of the event's extra values.
        new TrackPageViewEvent("web view screen", url, url).trackEvent(getApplication());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything or calling the base class, so no menu items are
        // added here.
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        // The title comes from the resource id in the intent, falling back to the
        // R.string.empty_string resource when none was given.
        return getString(getIntent().getIntExtra(INTENT_TITLE, R.string.empty_string));
    }

    @Override
    protected String getScreenName() {
        return getString(R.string.screen_name_web_view_screen, url);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.web_content_activity;
    }
}
