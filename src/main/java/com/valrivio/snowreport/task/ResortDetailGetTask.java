/*
 * Fetches a resort's detail over HTTP on a background thread, converted by SingleResortConverter
 * in the superclass. It combines that result with the locally stored resort row and reports to
 * weakly held callbacks on the UI thread.
 */
package com.valrivio.snowreport.task;

import android.content.Context;

import com.valrivio.snowreport.database.DatabaseHelper;
import com.valrivio.snowreport.model.Resort;
import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.converter.SingleResortConverter;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.task.HttpGetTask;
import com.lanvenix.uberutils.UberLog;

import java.lang.ref.WeakReference;

public class ResortDetailGetTask extends HttpGetTask<Void, ResortDetail> {
    private static final String LOG_TAG = "ResortDetailGetTask";

    public interface GetResortDetailCallbacks {
        public void onResortDidSuccessfullyLoad(ResortDetail resortDetail);

        public void onResortFailedToLoad(HttpError error);
    }

    /**
     * Held weakly so the task does not keep the callbacks alive; if they are collected, the result
     * is dropped without notice.
     */
    private final WeakReference<GetResortDetailCallbacks> mCallbacksRef;
    private final int mResortId;
    
    public ResortDetailGetTask(Context context, String url, GetResortDetailCallbacks callbacks, int resortId) {
        super(context, url, new SingleResortConverter());
        UberLog.d(LOG_TAG, "ResortDetailGetTask url = " + url);
        mCallbacksRef = new WeakReference<GetResortDetailCallbacks>(callbacks);
        mResortId = resortId;
    }

    @Override
    protected ResortDetail doInBackground(Void... params) {
        ResortDetail fetchedResortDetail = super.doInBackground(params);
        // The database is read on the background thread and closed straight after the single
        // fetch.
        DatabaseHelper databaseHelper = DatabaseHelper.getSingleton(getContext());
        Resort dbResort = databaseHelper.fetchResort(mResortId);
        databaseHelper.close();
        // With both results the stored row is merged into the fetched one. With only the stored
        // row, a detail is built from it. With neither, null is returned.
        if (fetchedResortDetail != null) {
            fetchedResortDetail.mergeWithResort(dbResort);
        } else if (dbResort != null) {
            fetchedResortDetail = new ResortDetail(dbResort);
        }
        return fetchedResortDetail;
    }

    @Override
    protected void onPostExecute(ResortDetail result) {
        super.onPostExecute(result);
        GetResortDetailCallbacks callbacks = mCallbacksRef.get();
        if (callbacks != null) {
            HttpError error = getError();
            // A detail built from the database alone still goes to onResortFailedToLoad whenever
            // getError returns non-null; a null result with no error also reports failure, passing
            // null.
            if (error == null && result != null) {
                callbacks.onResortDidSuccessfullyLoad(result);
            } else {
                callbacks.onResortFailedToLoad(error);
            }
        }
    }
}
