/*
 * Creates an HttpPost for the uri that ApacheEntityEnclosingRequest passes in; this method is the
 * only difference from HttpPutRequest.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.apache.ApacheEntityEnclosingRequest;
import com.lanvenix.http.converter.IDataConverter;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;

/**
 * A POST request. Not cached.
 */
public class HttpPostRequest<Result> extends ApacheEntityEnclosingRequest<Result> {

    public HttpPostRequest(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    @Override
    protected HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String uri) {
        // Returned without headers or a body, since this class sets neither.
        return new HttpPost(uri);
    }
}
