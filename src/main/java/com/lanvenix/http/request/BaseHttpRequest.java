/*
 * Holds what every request carries before it is sent: url, converter, headers and cache settings,
 * with the cache key taken from the url. The body methods fail by default, and copyState lets one
 * request pass its headers and cache settings to another.
 */
package com.lanvenix.http.request;

import android.content.Context;

import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.R;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * State shared by all requests: url, converter, headers and cache settings. The post body and
 * parameter methods throw IllegalStateException here; requests with a body override them.
 */
public abstract class BaseHttpRequest<Result> implements HttpRequest<Result> {
    protected final Context context;
    protected final String url;
    protected final IDataConverter<Result> dataConverter;
    /**
     * Kept in the order added, duplicates included; getHeader returns the first match.
     */
    protected final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    protected boolean usingCache = true;
    /**
     * With the default 0, answers may be stored but are never young enough to be reused.
     */
    protected long expirationInterval = 0L;

    /**
     * Keeps the application context of the given context.
     */
    protected BaseHttpRequest(Context context, String url, IDataConverter<Result> dataConverter) {
        // Only the application context is kept, so a request that outlives an Activity does not
        // hold on to it.
        this.context = context.getApplicationContext();
        this.url = url;
        this.dataConverter = dataConverter;
    }

    @Override
    public void addHeader(String name, String value) {
        this.headers.add(new NameValuePair(name, value));
    }

    @Override
    public String getHeader(String name) {
        for (NameValuePair header : this.headers) {
            // Case-insensitive: after addHeader("Accept", x), getHeader("accept") returns x.
            if (header.getName().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Override
    public String getPostBody() {
        // Each body method throws the same IllegalStateException, with its message from a resource
        // string.
        throw illegalPutPostRequest();
    }

    @Override
    public void setPostBody(String postBody) {
        throw illegalPutPostRequest();
    }

    @Override
    public void setPostBody(InputStream postBodyStream) {
        throw illegalPutPostRequest();
    }

    @Override
    public List<NameValuePair> getPostParameters() {
        throw illegalPutPostRequest();
    }

    @Override
    public void setPostParameters(List<NameValuePair> parameters) {
        throw illegalPutPostRequest();
    }

    @Override
    public void setUsingCache(boolean usingCache) {
        this.usingCache = usingCache;
    }

    @Override
    public void setExpirationInterval(long expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    /**
     * Returns the url.
     */
    @Override
    public String getUniqueIdentifier() {
        // The key depends on the url alone, so two requests to one url with different headers
        // share a cache entry.
        return this.url;
    }

    /**
     * Copies the headers and cache settings into the target request.
     */
    protected void copyState(HttpRequest<Result> target) {
        // A target that is not a BaseHttpRequest is left unchanged.
        if (target instanceof BaseHttpRequest) {
            BaseHttpRequest<Result> targetTyped = (BaseHttpRequest<Result>) target;
            // Appends, so headers already on the target come first and win in getHeader.
            targetTyped.headers.addAll(this.headers);
            targetTyped.usingCache = this.usingCache;
            targetTyped.expirationInterval = this.expirationInterval;
        }
    }

    private IllegalStateException illegalPutPostRequest() {
        return new IllegalStateException(this.context.getString(R.string.illegal_put_post_request));
    }
}
