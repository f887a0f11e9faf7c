package com.lanvenix.http.task;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPostRequest;

/**
 * Sends a POST request to the url on a background thread.
 */
public class HttpPostTask<Params, Result> extends HttpTask<Params, Result> {

    public HttpPostTask(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, new HttpPostRequest<Result>(context, url, dataConverter));
    }
}
