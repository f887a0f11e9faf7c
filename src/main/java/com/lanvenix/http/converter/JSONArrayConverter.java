package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONArray;

/**
 * Parses the whole data, read in its encoding, as one JSON array. Stateless.
 */
public class JSONArrayConverter implements IDataConverter<JSONArray> {
    public static final JSONArrayConverter instance = new JSONArrayConverter();

    @Override
    public JSONArray convert(Data data) throws Exception {
        return new JSONArray(new String(data.getBytes(), data.getEncoding()));
    }
}
