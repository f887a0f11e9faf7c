/*
 * Loads a resort's trail map page into a zoomable WebView and shows page-load progress on a
 * progress bar owned by the host activity. The ResortDetail comes from the activity's launch
 * intent under "resortDetail", not from fragment arguments. The inner chrome client shows the bar
 * while progress is below 100 and hides it at 100. onDestroyView clears the bar reference, so
 * progress callbacks that arrive later do nothing.
 */
package com.valrivio.snowreport.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortDetail;
import com.lanvenix.uberutils.UberLog;

public class TrailMapFragment extends Fragment {
	
	/**
     * Fragment managing the behaviors, interactions and presentation of the Webview
     * component of the application.
     */
	
	private static final String LOG_TAG = TrailMapFragment.class.getSimpleName();
	
	ProgressBar mProgressBar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webview_fragment, container, false);	

		ResortDetail resortDetail = getActivity().getIntent().getParcelableExtra("resortDetail");
		String trailMapUrl = resortDetail.getTrailMapUrl();
		
		// The bar lives in the activity layout, not in this fragment's view, so it is looked up
		// through getActivity().
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.pB2);
		WebView webView = (WebView)view.findViewById(R.id.webView);

		WebSettings webSettings = webView.getSettings();
		
		//zoom enabled
		webSettings.setBuiltInZoomControls(true);
		
		//fit webview in
		webSettings.setLoadWithOverviewMode(true);
		// Together with overview mode, the wide viewport makes the page open zoomed out to fit the
		// screen width.
		webSettings.setUseWideViewPort(true);
		
		// scrollbars drawn inside the content area as an overlay
		webView.setScrollBarStyle(0);
		webView.setWebChromeClient(new TrailmapWebChromeClient());
		UberLog.d(LOG_TAG, "Loading trail map url: %s", trailMapUrl);
		webView.loadUrl(trailMapUrl);
		
		return view;
	}
	
	@Override
	public void onDestroyView(){
	
		mProgressBar = null;
		super.onDestroyView();
		
	}
	
	class TrailmapWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Callbacks can arrive after detach or after onDestroyView, hence both checks. For
			// example, progress 40 makes a hidden bar visible and sets it to 40; progress 100 sets
			// the bar to 100 and then hides it.
			if (TrailMapFragment.this.getActivity() != null && mProgressBar != null) {
				if (newProgress < 100
						&& mProgressBar.getVisibility() == View.GONE)
					mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);
				if (newProgress == 100)
					mProgressBar.setVisibility(View.GONE);
			}
		}
	}
		
}
