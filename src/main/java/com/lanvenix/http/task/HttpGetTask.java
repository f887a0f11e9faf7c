package com.lanvenix.http.task;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpGetRequest;

/**
 * Sends a GET request to the url on a background thread.
 */
public class HttpGetTask<Params, Result> extends HttpTask<Params, Result> {

    public HttpGetTask(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, new HttpGetRequest<Result>(context, url, dataConverter));
    }
}
