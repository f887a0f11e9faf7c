/*
 * Fetches a resort's detail over HTTP and hands the result and any error together to a single
 * callback, with responses cached for five minutes.
 */
package com.valrivio.snowreport.task;

import android.content.Context;

import com.valrivio.snowreport.model.ResortDetail;
import com.valrivio.snowreport.model.converter.SingleResortConverter;
import com.lanvenix.http.HttpError;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.http.task.HttpGetTask;
import com.lanvenix.uberutils.UberLog;

public class ResortInfoGetTask
extends HttpGetTask<Void, ResortDetail> {
    private static final String LOG_TAG = ResortInfoGetTask.class.getSimpleName();
    
    public interface Callback {
        public void onResultsReturned(ResortDetail resortDetail, HttpError error);
    }

    /**
     * Held strongly and called on every completion, so it must be non-null.
     */
    private Callback callback;

    public ResortInfoGetTask(Context context, String url, Callback callback) {
        super(context, url, new SingleResortConverter());
        this.callback = callback;
    }
        
    /**
     * 300000 ms is 5 × 60 × 1000, or five minutes.
     */
    @Override
    protected void configureHttpRequest(BaseHttpRequest<ResortDetail> request) {
        // Cache for 5 minutes
        request.setExpirationInterval(300000L);
    }

    @Override
    protected void onPostExecute(ResortDetail result) {
        super.onPostExecute(result);
        // The error is only logged here; the callback still gets it along with the result, which
        // may be null.
        HttpError error = getError();
        if (error != null) {
            UberLog.e(LOG_TAG, "error = " + error);
        }
        callback.onResultsReturned(result, error);
    }
}
