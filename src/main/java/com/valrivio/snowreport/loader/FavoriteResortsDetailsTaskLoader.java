package com.valrivio.snowreport.loader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.valrivio.snowreport.database.FavoriteResortsRegistry;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.converter.ResortDetailsListConverter;
import com.valrivio.snowreport.utils.ReiUrlFactory;
import com.lanvenix.http.loader.HttpTaskLoader;
import com.lanvenix.http.request.HttpGetRequest;
import com.lanvenix.http.request.HttpGetRequestBuilder;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads details for all favorite resorts and reloads whenever the favorites registry broadcasts a
 * change.
 */
public class FavoriteResortsDetailsTaskLoader extends HttpTaskLoader<List<ResortDetail>> {

	@SuppressLint("UseSparseArrays")
	private Map<Integer,Resort> resortMap = new HashMap<Integer,Resort>();

	private static final String LOG_TAG = "BulkResDetailsTaskL";

	private BroadcastReceiver mReceiver;
	private final IntentFilter mIntentFilter;

	public FavoriteResortsDetailsTaskLoader(Context context) {
		super(context);

		mIntentFilter = new IntentFilter(FavoriteResortsRegistry.ACTION_FAVORITE_RESORT_REGISTRY_CHANGED);

	}

	@Override
	protected List<ResortDetail> buildEmptyResult() {
		List<ResortDetail> emptyResorts = new ArrayList<ResortDetail>(resortMap.size());

		for(Resort resort : resortMap.values()){

			emptyResorts.add(new ResortDetail(resort));

		}

		//Sort the resorts based on their display name
		Collections.sort(emptyResorts, Resort.COMPARATOR_NAME);

		return emptyResorts;
	}

	@Override
	protected void onReset() {
		if(mReceiver != null) {

			// Stops listening for favorite changes once the loader is reset.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);

		}

		super.onReset();
	}

	@Override
	protected void onStartLoading() {

		//Registering the receiver to receive messages when the favorites change
		if(mReceiver == null) {
			// onContentChanged forces a reload while started, or marks the content changed while
			// stopped.
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onContentChanged();
				}
			};
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, mIntentFilter);
		}

		super.onStartLoading();
	}

	@Override
	protected void onStopLoading() {

		super.onStopLoading();
	}

	@Override
	protected List<ResortDetail> loadDataInBackground() throws Exception {

		List<ResortDetail> totalResult;

		List<Resort> resorts = FavoriteResortsRegistry.getFavoriteResorts(getContext());

		resortMap = Resort.indexResorts(resorts);

		if(resortMap.size() != 0) {

			HttpGetRequestBuilder requestBuilder = HttpGetRequestBuilder.getRequestBuilder();

			totalResult = new ArrayList<ResortDetail>();

			// The favorites may be split across several bulk URLs. All of their results are merged
			// below.
			String[] urls = ReiUrlFactory.getBulkResortDetailUrl(resortMap.values());

			for(String url : urls){

				UberLog.d(LOG_TAG, "Request for url %s", url);

			/*
		 * Cache for 5 minutes
		 */
				final HttpGetRequest<List<ResortDetail>> request = requestBuilder.buildRequest(getContext(),
						url, new ResortDetailsListConverter());

				request.setExpirationInterval(300000L);

				//Fetch each url directly; a failed request ends the whole load
				final List<ResortDetail> tempResult = request.fetchResult();

				if (tempResult != null) {

					totalResult.addAll(tempResult);

				} else {

					//Passing any error to the handler to figure out what should be done
					handleHttpError(request.getError());
					//returning the empty result built from the favorite resorts
					totalResult = buildEmptyResult();

					return totalResult;
				}

			}

			//sort all of the results together with the Resort's name
			Collections.sort(totalResult, Resort.COMPARATOR_NAME);

			//Populate the ResortDetails with any details that are only available in the Resort class
			for (ResortDetail detail : totalResult){

				// Details are matched to their favorite by id, using the index built above.
				Resort passedInResort = resortMap.get(detail.getId());

				detail.mergeWithResort(passedInResort);

			}

		} else {

			// With no favorites this is an empty list.
			totalResult = buildEmptyResult();

		}

		return totalResult;

	}

}
