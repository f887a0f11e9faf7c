package com.lanvenix.http.task;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpPutRequest;

/**
 * Sends a PUT request to the url on a background thread.
 */
public class HttpPutTask<Params, Result> extends HttpTask<Params, Result> {

    public HttpPutTask(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, new HttpPutRequest<Result>(context, url, dataConverter));
    }
}
