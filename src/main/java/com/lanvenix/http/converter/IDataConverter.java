package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

/**
 * Turns the body of an answer into the result of a request.
 */
public interface IDataConverter<T> {

    /**
     * Converts the data. Any exception marks the request as failed.
     */
    T convert(Data data) throws Exception;
}
