/*
 * Makes ApacheHttpRequest send a GET: it supplies a bodiless HttpGet for the url, and the parent
 * adds the headers, sends, checks and converts.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.apache.ApacheHttpRequest;
import com.lanvenix.http.converter.IDataConverter;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * A GET request. Its answers go to the cache, keyed by url.
 */
public class HttpGetRequest<Result> extends ApacheHttpRequest<Result> {

    public HttpGetRequest(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    @Override
    protected HttpUriRequest buildHttpUriRequest(String actualUrl) throws Exception {
        // Caching follows the inherited settings, which are on by default and keyed by url.
        return new HttpGet(actualUrl);
    }
}
