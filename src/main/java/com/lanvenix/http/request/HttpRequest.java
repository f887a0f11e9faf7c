package com.lanvenix.http.request;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.NameValuePair;

import java.io.InputStream;
import java.util.List;

/**
 * A request whose answer is converted into a Result. Only requests that carry a body (POST, PUT)
 * accept the post body and parameter methods; the others throw IllegalStateException.
 */
public interface HttpRequest<Result> {

    /**
     * Adds a header sent with the request.
     */
    void addHeader(String name, String value);

    /**
     * Returns the value of the first header with this name, compared without regard to case, or
     * null.
     */
    String getHeader(String name);

    /**
     * Returns the String body, or null.
     */
    String getPostBody();

    /**
     * Sets the body sent as it is; the Content-Type header must be added first.
     */
    void setPostBody(String postBody);

    /**
     * Sets a stream read as the body; the Content-Type header must be added first.
     */
    void setPostBody(InputStream postBodyStream);

    /**
     * Returns the form parameters, or null.
     */
    List<NameValuePair> getPostParameters();

    /**
     * Sets form parameters sent URL-encoded as the body.
     */
    void setPostParameters(List<NameValuePair> parameters);

    /**
     * Sets whether answers are stored in and taken from the cache.
     */
    void setUsingCache(boolean usingCache);

    /**
     * Sets how long, in milliseconds, a cached answer is reused without asking the server. 0 (the
     * default) never reuses one.
     */
    void setExpirationInterval(long expirationInterval);

    /**
     * Returns the key of this request's answer in the cache.
     */
    String getUniqueIdentifier();

    /**
     * Sends the request on the calling thread and returns the converted answer, or null with
     * {@link #getError()} set.
     */
    Result fetchResult();

    /**
     * Returns the error of the last {@link #fetchResult()}, or null.
     */
    HttpError getError();
}
