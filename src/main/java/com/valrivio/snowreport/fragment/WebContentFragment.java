package com.valrivio.snowreport.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvenix.uberutils.UberLog;

/**
 * Shows one web page in a WebView. The URL given to setContent is kept, so it is loaded whether it
 * arrives before or after the view exists. A null URL loads nothing.
 */
public class WebContentFragment extends Fragment {

    private static final String LOG_TAG = WebContentFragment.class.getSimpleName();

    private WebView mWebView;
    private String mUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        // Links open inside this WebView instead of another app.
        mWebView.setWebViewClient(new WebViewClient());
        loadContent();
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        mWebView = null;
        super.onDestroyView();
    }

    /**
     * Sets the page to show and loads it now if the view exists, otherwise when it is created.
     *
     * @param url the page URL, may be null
     */
    public void setContent(String url) {
        mUrl = url;
        loadContent();
    }

    private void loadContent() {
        if (mWebView != null && mUrl != null) {
            UberLog.d(LOG_TAG, "Loading url: %s", mUrl);
            mWebView.loadUrl(mUrl);
        }
    }
}
