// Stand-in for Urban Airship's com.urbanairship.actions.LandingPageActivity: shows the page at its intent's
// data URL, with an Up button in the action bar.
package com.urbanairship.actions;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.urbanairship.Logger;
import com.urbanairship.widget.UAWebViewClient;

/**
 * Shows a landing page in a web view. Without a URL it finishes at once.
 */
public class LandingPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getIntent().getData();
        if (url == null) {
            Logger.info("LandingPageActivity started without a URL, finishing.");
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new UAWebViewClient());
        setContentView(webView);
        webView.loadUrl(url.toString());
    }

    /**
     * Home (Up) finishes the page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
