/*
 * Wraps an Apache HttpResponse as cache data. The constructor records the URL, status code, all
 * headers and the current time, then decodes the media type from the entity's Content-Type,
 * passing null when there is no entity or no such header. getInputStream serves the body from, in
 * order, in-memory bytes, an attached CacheData or the live entity, and unzips gzip-encoded live
 * content. consumeContent releases the entity.
 */
package com.lanvenix.http.cache.apache;

import android.util.Log;

import com.lanvenix.http.cache.BaseData;
import com.lanvenix.http.cache.CacheData;
import com.lanvenix.http.cache.Data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class ApacheHttpData extends BaseData {
    private Data cachedData;
    private final Header[] headers;
    private final HttpResponse httpResponse;

    public ApacheHttpData(String url, HttpResponse response, String mediaTypeDefault) {
        super(mediaTypeDefault);
        HttpEntity respEntity = response.getEntity();
        this.timestamp = System.currentTimeMillis();
        this.headers = response.getAllHeaders();
        this.url = url;
        this.statusCode = response.getStatusLine().getStatusCode();
        this.httpResponse = response;
        Header contentType = null;
        if (respEntity != null) {
            contentType = respEntity.getContentType();
        }
        decodeContentType(contentType != null ? contentType.getValue() : null);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (this.bytes != null) {
            return new ByteArrayInputStream(this.bytes);
        }
        if (this.cachedData != null) {
            return this.cachedData.getInputStream();
        }
        // Without a response entity there is no live body, so BaseData decides which stream to
        // return.
        if (this.httpResponse == null || this.httpResponse.getEntity() == null) {
            return super.getInputStream();
        }
        InputStream is = this.httpResponse.getEntity().getContent();
        // Only the live entity stream is wrapped in GZIPInputStream; the bytes and cached-data
        // paths above return their content unchanged.
        if (isCompressed()) {
            return new GZIPInputStream(is);
        }
        return is;
    }

    public Header[] getHeaders() {
        return this.headers;
    }

    /**
     * Anything that is not a CacheData, including null, is ignored and keeps the earlier cached
     * data.
     */
    public void setCachedData(Data cachedData) {
        if (cachedData instanceof CacheData) {
            this.cachedData = cachedData;
        }
    }

    public void consumeContent() {
        if (this.httpResponse != null && this.httpResponse.getEntity() != null) {
            try {
                // Releases the entity's content; a failure is only logged, so callers never see
                // the IOException.
                this.httpResponse.getEntity().consumeContent();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to consume content", e);
            }
        }
    }

    public boolean isCompressed() {
        // Header names match case-insensitively, but the value must be exactly "gzip": "GZIP"
        // counts, while "gzip, deflate" does not.
        for (Header header : this.headers) {
            if ("Content-Encoding".equalsIgnoreCase(header.getName()) && "gzip".equalsIgnoreCase(header.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ApacheHttpData [headers=" + Arrays.toString(this.headers) + ", " + super.toString() + "]";
    }
}
