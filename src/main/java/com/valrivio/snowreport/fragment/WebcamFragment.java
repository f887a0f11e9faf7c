/*
 * Shows the first webcam of a resort in a zoomable WebView, with load progress on a progress bar
 * in the host activity. As with the trail map, the ResortDetail is read from the activity's launch
 * intent under "resortDetail". The web client keeps navigation inside the WebView. The chrome
 * client shows the bar below 100 percent and hides it at 100.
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
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valrivio.snowreport.R;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.Webcam;
import com.lanvenix.uberutils.UberLog;

import java.util.List;

public class WebcamFragment extends Fragment {
	
	/**
	 * Fragment managing the behaviors, interactions and presentation of the Webview
	 * component of the application.
	 */
	
	private static final String LOG_TAG = WebcamFragment.class.getSimpleName();

	ProgressBar mProgressBar;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webcams_fragment, container, false);	

		ResortDetail resortDetail = getActivity().getIntent().getParcelableExtra("resortDetail");
				
		List<Webcam> webcamList = resortDetail.getWebcamList();

		// pB1 is looked up in the activity layout, not in the inflated fragment view.
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.pB1);
		WebView webView = (WebView)view.findViewById(R.id.webcamWebView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		
		// Without a WebViewClient, the WebView hands navigations to another app. Returning false
		// from shouldOverrideUrlLoading lets the WebView load redirects and links itself.
		webView.setWebViewClient(new WebCamWebClient());
		webView.setWebChromeClient(new WebCamWebChromeClient());
		
		// Only the first entry in the webcam list is loaded; any other webcams are not shown by
		// this fragment.
		String url = webcamList.get(0).getUrl();
		UberLog.d(LOG_TAG, "Loading webcam url: " + url);
		webView.loadUrl(url);

		return view;
	}
	
	class WebCamWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The same progress handling as the trail map: the bar becomes visible below 100, is
			// updated, then is hidden once progress reaches 100.
			if (WebcamFragment.this.getActivity() != null && mProgressBar != null) {
				if (newProgress < 100
						&& mProgressBar.getVisibility() == View.GONE)
					mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(newProgress);
				if (newProgress == 100)
					mProgressBar.setVisibility(View.GONE);
			}
		}
	}
	
	//Keeps redirected urls loading inside the WebView
	class WebCamWebClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return false;
	    }
	}

}
