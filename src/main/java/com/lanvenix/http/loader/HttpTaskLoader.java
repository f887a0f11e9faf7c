package com.lanvenix.http.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;

/**
 * A loader whose data comes from requests made in {@link #loadDataInBackground()}. It keeps the
 * last result and delivers it again when started; it loads when started without a result, when
 * its content has changed, or when forced. A failed load is passed to
 * {@link #handleHttpError(HttpError)} and delivers {@link #buildEmptyResult()} instead.
 */
public abstract class HttpTaskLoader<Result> extends AsyncTaskLoader<Result> {
    private static final String LOG_TAG = "HttpTaskLoader";

    private Result result;

    public HttpTaskLoader(Context context) {
        super(context);
    }

    /**
     * Loads the data; runs on the loader's background thread.
     */
    protected abstract Result loadDataInBackground() throws Exception;

    /**
     * Returns the result delivered when loading fails; runs on the background thread.
     */
    protected abstract Result buildEmptyResult();

    /**
     * Receives the error of a failed load, which may be null; runs on the background thread.
     * Logs it.
     */
    protected void handleHttpError(HttpError error) {
        Log.w(LOG_TAG, "Load failed: " + error);
    }

    @Override
    public Result loadInBackground() {
        try {
            return loadDataInBackground();
        } catch (Exception e) {
            handleHttpError(new HttpError(HttpErrorCode.EXCEPTION_WHILE_FETCHING, e.getMessage(), e));
            return buildEmptyResult();
        }
    }

    @Override
    public void deliverResult(Result data) {
        if (isReset()) {
            return;
        }
        this.result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (this.result != null) {
            deliverResult(this.result);
        }
        if (takeContentChanged() || this.result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        this.result = null;
    }
}
