package com.lanvenix.http.cache;

import java.io.IOException;

/**
 * A copy of an answer kept in the HTTP cache: its bytes, url, status, media type, encoding and the
 * time it was received.
 */
public class CacheData extends BaseData {

    /**
     * Reads the source's content, if not read yet, and copies it with its details.
     */
    public CacheData(BaseData source) throws IOException {
        super(source.mediaType);
        this.bytes = source.getBytes();
        this.url = source.url;
        this.statusCode = source.statusCode;
        this.timestamp = source.timestamp;
        this.encoding = source.encoding;
    }

    /**
     * Returns the stored bytes.
     */
    @Override
    public byte[] getBytes() {
        return this.bytes;
    }

    @Override
    public String toString() {
        return "CacheData [" + super.toString() + "]";
    }
}
