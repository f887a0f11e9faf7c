package com.lanvenix.http.task;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.request.BaseHttpRequest;

/**
 * Runs a request on a background thread. The request exists from construction, so headers and a
 * body can be set on it in onPreExecute; {@link #configureHttpRequest(BaseHttpRequest)} gets it
 * on the background thread just before it is sent.
 */
public abstract class HttpTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Context context;
    private final BaseHttpRequest<Result> httpRequest;
    private HttpError error;

    /**
     * Keeps the application context of the given context.
     */
    protected HttpTask(Context context, BaseHttpRequest<Result> httpRequest) {
        this.context = context.getApplicationContext();
        this.httpRequest = httpRequest;
    }

    /**
     * Lets a subclass adjust the request, for example its expiration interval, before it is sent.
     */
    protected void configureHttpRequest(BaseHttpRequest<Result> request) {
    }

    /**
     * Sends the request and returns its converted answer, or null with {@link #getError()} set.
     */
    @Override
    protected Result doInBackground(Params... params) {
        configureHttpRequest(this.httpRequest);
        Result result = this.httpRequest.fetchResult();
        this.error = this.httpRequest.getError();
        return result;
    }

    /**
     * Returns the error of the request once it has run, or null.
     */
    public HttpError getError() {
        return this.error;
    }

    /**
     * Returns the application context.
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the request this task sends.
     */
    public BaseHttpRequest<Result> getHttpRequest() {
        return this.httpRequest;
    }
}
