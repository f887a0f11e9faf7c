package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import org.json.JSONObject;

/**
 * Parses the whole data, read in its encoding, as one JSON object. Stateless.
 */
public class JSONObjectConverter implements IDataConverter<JSONObject> {
    public static final JSONObjectConverter instance = new JSONObjectConverter();

    @Override
    public JSONObject convert(Data data) throws Exception {
        return new JSONObject(new String(data.getBytes(), data.getEncoding()));
    }
}
