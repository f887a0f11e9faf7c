package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.converter.IDataConverter;

/**
 * Builds GET requests. Stateless, so one builder serves every thread.
 */
public class HttpGetRequestBuilder {
    private static final HttpGetRequestBuilder instance = new HttpGetRequestBuilder();

    private HttpGetRequestBuilder() {
    }

    /**
     * Returns the shared builder.
     */
    public static HttpGetRequestBuilder getRequestBuilder() {
        return instance;
    }

    /**
     * Returns a new GET request for the url, converted by the converter.
     */
    public <T> HttpGetRequest<T> buildRequest(Context context, String url, IDataConverter<T> dataConverter) {
        return new HttpGetRequest<T>(context, url, dataConverter);
    }
}
