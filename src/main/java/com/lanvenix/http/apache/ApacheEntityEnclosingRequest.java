/*
 * Builds an Apache HTTP request whose body can come from one of three sources: form parameters, a
 * String body or an InputStream body. The setters throw when a conflicting source is already set,
 * and both body setters need a Content-Type header first. buildHttpUriRequest asks the subclass
 * for the concrete request base and attaches an entity for whichever source was set. Caching
 * starts off at construction, and getUniqueIdentifier and copyState carry the body state into the
 * request's identity and into copied requests.
 */
package com.lanvenix.http.apache;

import android.content.Context;

import com.lanvenix.http.NameValuePair;
import com.lanvenix.http.cache.DataUtils;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.request.HttpRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

public abstract class ApacheEntityEnclosingRequest<Result> extends ApacheHttpRequest<Result> {
    /**
     * Form parameters stay null until a non-empty list is set, and are then sent as a URL-encoded
     * form entity.
     */
    private List<NameValuePair> parameters = null;
    private String postBody = null;
    private InputStream postBodyStream = null;

    /**
     * Supplies the concrete request object for the given URL, and the subclass decides which one;
     * buildHttpUriRequest only fills in its entity.
     */
    protected abstract HttpEntityEnclosingRequestBase buildEntityEnclosingRequestBase(String uri);

    public ApacheEntityEnclosingRequest(Context context, String url, IDataConverter<Result> dataConverter) {
        super(context, url, dataConverter);
        // Caching starts off for every body-carrying request, and a later setUsingCache call can
        // turn it back on.
        setUsingCache(false);
    }

    @Override
    public final String getPostBody() {
        return this.postBody;
    }

    @Override
    public final void setPostParameters(List<NameValuePair> parameters) {
        // A null or empty list is ignored and leaves any earlier parameters in place; only a
        // String body that is already set makes this throw.
        if (parameters != null && !parameters.isEmpty()) {
            if (this.postBody != null) {
                throw new IllegalStateException("Unable to set both parameters and post body");
            }
            this.parameters = parameters;
        }
    }

    @Override
    public final List<NameValuePair> getPostParameters() {
        return this.parameters;
    }

    @Override
    public final void setPostBody(String postBody) {
        // A null or empty string is silently ignored, so it cannot clear a body that was set
        // earlier.
        if (postBody != null && postBody.length() != 0) {
            if (this.parameters != null) {
                throw new IllegalStateException("Unable to set both parameters and post body");
            } else if (this.postBodyStream != null) {
                throw new IllegalStateException("Unable to set both String and InputStream post bodies");
            } else {
                // The Content-Type header must come before the body: setting "application/json"
                // and then the body succeeds, while the reverse order throws.
                String contentType = getHeader("Content-Type");
                if (contentType == null || contentType.length() == 0) {
                    throw new IllegalStateException("Must set Content-Type header prior to setting post body");
                }
                this.postBody = postBody;
            }
        }
    }

    @Override
    public final void setPostBody(InputStream postBodyStream) {
        // There is no null check here, so passing null still requires the Content-Type header and
        // leaves no stream body.
        if (this.parameters != null) {
            throw new IllegalStateException("Unable to set both parameters and post body");
        } else if (this.postBody != null) {
            throw new IllegalStateException("Unable to set both String and InputStream post bodies");
        } else {
            String contentType = getHeader("Content-Type");
            if (contentType == null || contentType.length() == 0) {
                throw new IllegalStateException("Must set Content-Type header prior to setting post body");
            }
            this.postBodyStream = postBodyStream;
        }
    }

    @Override
    protected final HttpUriRequest buildHttpUriRequest(String actualUrl) throws Exception {
        HttpEntityEnclosingRequestBase requestBase = buildEntityEnclosingRequestBase(actualUrl);
        HttpEntity entity = null;
        // Picks the entity by priority: String body first, then stream bytes, then form
        // parameters. With none set, the request goes out without an entity.
        if (this.postBody != null) {
            entity = new StringEntity(this.postBody);
        } else if (this.postBodyStream != null) {
            // DataUtils.readBytes gathers the stream's bytes into a byte-array entity when the
            // request is built.
            entity = new ByteArrayEntity(DataUtils.readBytes(this.postBodyStream));
        } else if (this.parameters != null && this.parameters.size() > 0) {
            entity = new UrlEncodedFormEntity(ApacheUtils.toApacheNameValuePair(this.parameters));
        }
        if (entity != null) {
            requestBase.setEntity(entity);
        }
        return requestBase;
    }

    @Override
    public String getUniqueIdentifier() {
        // The identifier is the URL followed by the String body or, failing that, the form-encoded
        // parameters. A stream body adds nothing, so stream requests to one URL get the same
        // identifier. For example, "/search" with q="a b" gives "/searchq=a+b".
        StringBuilder idb = new StringBuilder(this.url);
        if (this.postBody != null) {
            idb.append(this.postBody);
        } else if (this.parameters != null && this.parameters.size() > 0) {
            idb.append(URLEncodedUtils.format(ApacheUtils.toApacheNameValuePair(this.parameters), "ISO-8859-1"));
        }
        return idb.toString();
    }

    @Override
    protected void copyState(HttpRequest<Result> target) {
        super.copyState(target);
        if (target != null && (target instanceof ApacheEntityEnclosingRequest)) {
            ApacheEntityEnclosingRequest<Result> targetTyped = (ApacheEntityEnclosingRequest) target;
            // Parameters are appended to any list the target already has rather than replacing it,
            // so copying twice duplicates the entries.
            if (this.parameters != null) {
                if (targetTyped.parameters == null) {
                    targetTyped.parameters = new ArrayList<NameValuePair>();
                }
                for (NameValuePair parameter : this.parameters) {
                    targetTyped.parameters.add(parameter);
                }
            }
            // Both body fields are overwritten on the target, and the target gets the same stream
            // object, not a copy of its data.
            targetTyped.postBody = this.postBody;
            targetTyped.postBodyStream = this.postBodyStream;
        }
    }
}
