package com.lanvenix.http.apache;

import com.lanvenix.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Conversions between this library's types and Apache HttpClient's.
 */
public final class ApacheUtils {

    private ApacheUtils() {
    }

    /**
     * Returns the pairs as Apache name value pairs, in the same order.
     */
    public static List<org.apache.http.NameValuePair> toApacheNameValuePair(List<NameValuePair> pairs) {
        List<org.apache.http.NameValuePair> apachePairs = new ArrayList<org.apache.http.NameValuePair>(pairs.size());
        for (NameValuePair pair : pairs) {
            apachePairs.add(new BasicNameValuePair(pair.getName(), pair.getValue()));
        }
        return apachePairs;
    }
}
