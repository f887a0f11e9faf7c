/*
 * Connects LoaderManager to a Callback. It creates a FavoriteResortsDetailsTaskLoader for
 * FAVORITE_RESORTS_DETAILS_LOADER_ID and hands each non-null result to callback.loadComplete as a
 * new ArrayList.
 */
package com.valrivio.snowreport.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.valrivio.snowreport.model.ResortDetail;

import java.util.ArrayList;
import java.util.List;

public class FavoriteResortsDetailsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ResortDetail>>{

	private final Context context;
	private final Callback callback;

	public FavoriteResortsDetailsLoaderCallbacks(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public Loader<List<ResortDetail>> onCreateLoader(int id, Bundle args) {
		switch (id){
			case LoaderIds.FAVORITE_RESORTS_DETAILS_LOADER_ID:
				return new FavoriteResortsDetailsTaskLoader(context);
			default:
				// Any other id gets null, so this object serves only the favorites loader id.
				return null;
		}
		
	}

	public void onLoadFinished(Loader<List<ResortDetail>> loader,
			List<ResortDetail> data) {
		if(data != null){
			// The receiver gets its own copy, so changing that list leaves the loader's result
			// untouched. A null result is dropped and the callback is not called.
			callback.loadComplete(new ArrayList<ResortDetail>(data));
		}
	}

	/**
	 * No reset notice is passed on to the Callback.
	 */
	public void onLoaderReset(Loader<List<ResortDetail>> loader) {
		//do nothing
	}
	public interface Callback {
		public void loadComplete(List<ResortDetail > details);
	}
}
