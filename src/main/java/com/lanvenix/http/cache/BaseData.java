package com.lanvenix.http.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Common state of a {@link Data}: where it came from, when, its status, its media type and
 * encoding (from a Content-Type value) and, once read, its bytes. Subclasses supply the content
 * by overriding {@link #getInputStream()}.
 */
public abstract class BaseData implements Data {
    protected static final String LOG_TAG = "HttpData";
    private static final String DEFAULT_ENCODING = "UTF-8";

    private final String mediaTypeDefault;
    protected long timestamp;
    protected String url;
    protected int statusCode;
    protected byte[] bytes;
    protected String mediaType;
    protected String encoding = DEFAULT_ENCODING;

    protected BaseData(String mediaTypeDefault) {
        this.mediaTypeDefault = mediaTypeDefault;
        this.mediaType = mediaTypeDefault;
    }

    /**
     * Takes the media type and charset from a Content-Type value such as
     * "application/json; charset=utf-8". A null value, or one without a charset, leaves the
     * default media type or UTF-8.
     */
    protected void decodeContentType(String contentType) {
        this.mediaType = this.mediaTypeDefault;
        this.encoding = DEFAULT_ENCODING;
        if (contentType == null) {
            return;
        }
        String[] parts = contentType.split(";");
        if (parts[0].trim().length() != 0) {
            this.mediaType = parts[0].trim();
        }
        for (int i = 1; i < parts.length; i++) {
            String parameter = parts[i].trim();
            if (parameter.regionMatches(true, 0, "charset=", 0, 8)) {
                String charset = parameter.substring(8).replace("\"", "").trim();
                if (charset.length() != 0) {
                    this.encoding = charset;
                }
            }
        }
    }

    /**
     * Serves the bytes already read, or nothing.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(this.bytes != null ? this.bytes : new byte[0]);
    }

    @Override
    public byte[] getBytes() throws IOException {
        if (this.bytes == null) {
            InputStream in = getInputStream();
            try {
                this.bytes = DataUtils.readBytes(in);
            } finally {
                in.close();
            }
        }
        return this.bytes;
    }

    @Override
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Returns the time, in milliseconds, at which the content was received.
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Returns the HTTP status of the answer.
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    @Override
    public String toString() {
        return "url=" + this.url + ", statusCode=" + this.statusCode + ", mediaType=" + this.mediaType + ", encoding="
                + this.encoding + ", timestamp=" + this.timestamp + ", bytes="
                + (this.bytes != null ? this.bytes.length : "unread");
    }
}
