/*
 * Sends a request that a subclass builds through one shared Apache client and converts the answer
 * with the request's converter. fetchResult tries the memory cache, then checks connectivity,
 * sends the request and accepts only a 2xx status with a non-empty body. It then copies the answer
 * for the cache and converts it. Each failing step records an HttpError for getError and returns
 * null, and an answer is stored under its key only when conversion succeeded.
 */
package com.lanvenix.http.apache;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.HttpErrorCode;
import com.lanvenix.http.HttpUtil;
import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.cache.apache.ApacheHttpData;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.BaseHttpRequest;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A request sent with Apache HttpClient. The answer is accepted only with a 2xx status and a
 * non-empty body; it is asked for gzipped and unpacked by {@link ApacheHttpData}. When the request
 * uses the cache, an accepted and converted answer is stored under
 * {@link #getUniqueIdentifier()}, and a stored answer younger than the expiration interval is
 * converted again instead of asking the server.
 */
public abstract class ApacheHttpRequest<Result> extends BaseHttpRequest<Result> {
    private static final String LOG_TAG = "ApacheHttpRequest";
    private static final String MEDIA_TYPE_DEFAULT = "text/plain";
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * 2 * 1024 * 1024 = 2,097,152, counted in body bytes through sizeOf below, not in entries.
     */
    private static final int CACHE_SIZE_BYTES = 2 * 1024 * 1024;

    // The classic client: it leaves gzip to ApacheHttpData, and unlike HttpClientBuilder it
    // does not need the TLS classes that clash with the Android framework's copies.
    private static final HttpClient CLIENT = buildClient();

    /**
     * Shared by every request in the process; the least recently used entries are evicted once the
     * stored bodies pass the limit.
     */
    private static final LruCache<String, CacheData> CACHE = new LruCache<String, CacheData>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String key, CacheData value) {
            // CacheData.getBytes returns the stored array without reading, so sizing never throws.
            return value.getBytes().length;
        }
    };

    /**
     * Cleared at the start of each fetchResult, so it describes only the latest call.
     */
    private HttpError error;

    private static HttpClient buildClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MILLIS);
        // Connecting and each socket read wait at most 30000 ms; the pooling manager lets the one
        // shared client serve several threads.
        return new DefaultHttpClient(new PoolingClientConnectionManager(), params);
    }

    /**
     * Receives the request's url; an exception thrown here becomes EXCEPTION_WHILE_FETCHING.
     */
    protected abstract HttpUriRequest buildHttpUriRequest(String actualUrl) throws Exception;

    public ApacheHttpRequest(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
    }

    @Override
    public Result fetchResult() {
        this.error = null;
        String key = getUniqueIdentifier();
        if (this.usingCache) {
            CacheData cached = CACHE.get(key);
            // Reused only while younger than the interval: with 60000 ms, an entry stored 30000 ms
            // ago is converted again; with the default 0, no entry qualifies.
            if (cached != null && System.currentTimeMillis() - cached.getTimestamp() < this.expirationInterval) {
                return convert(cached);
            }
        }
        // Checked after the cache, so a fresh stored answer is still served offline.
        if (!HttpUtil.isConnected(this.context)) {
            this.error = new HttpError(HttpErrorCode.NO_NETWORK, this.context.getString(R.string.no_network_error_msg),
                    null);
            return null;
        }
        ApacheHttpData data = null;
        CacheData cacheData = null;
        try {
            HttpUriRequest request = buildHttpUriRequest(this.url);
            for (NameValuePair header : this.headers) {
                request.addHeader(header.getName(), header.getValue());
            }
            // Set after the caller's headers, so it replaces any Accept-Encoding they added.
            request.setHeader("Accept-Encoding", "gzip");
            data = new ApacheHttpData(this.url, CLIENT.execute(request), MEDIA_TYPE_DEFAULT);
            int statusCode = data.getStatusCode();
            // Example: 304 fails because it is above 299; 200 and 204 pass.
            if (statusCode < 200 || statusCode > 299) {
                this.error = new HttpError(HttpErrorCode.STATUS_CODE_NOT_VALID,
                        this.context.getString(R.string.status_code_not_valid), statusCode);
                return null;
            }
            if (data.getBytes().length == 0) {
                this.error = new HttpError(HttpErrorCode.NO_DATA, this.context.getString(R.string.no_data_error_msg),
                        null);
                return null;
            }
            if (this.usingCache) {
                // Copied here, before the finally block consumes the answer.
                cacheData = new CacheData(data);
            }
        } catch (Exception e) {
            // Catches failures in building, sending and reading, including an IOException from
            // copying the body.
            Log.w(LOG_TAG, "Failed to fetch " + this.url, e);
            this.error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_FETCHING, e.getMessage(), e);
            return null;
        } finally {
            // Runs on every exit, the refused-status and empty-body returns included.
            if (data != null) {
                data.consumeContent();
            }
        }
        Result result = convert(data);
        // convert sets the error when the converter throws, so a failed conversion is not stored;
        // a converter that returns null still is.
        if (this.error == null && cacheData != null) {
            CACHE.put(key, cacheData);
        }
        return result;
    }

    @Override
    public HttpError getError() {
        return this.error;
    }

    /**
     * Used for both a cache hit and a fresh answer; a converter exception becomes
     * EXCEPTION_WHILE_CONVERTING instead of propagating.
     */
    private Result convert(Data data) {
        try {
            return this.dataConverter.convert(data);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to convert " + this.url, e);
            this.error = new HttpError(HttpErrorCode.EXCEPTION_WHILE_CONVERTING, e.getMessage(), e);
            return null;
        }
    }
}
