/*
 * Turns a geocode resort search response into Resort objects: the data goes through
 * JSONObjectConverter, the array under searchResortsByGeocodeResponse.return is taken, and
 * Resort.buildResortsFromGeoCodeResponse builds the list.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.Resort;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoCodeFindResortsConverter implements IDataConverter<List<Resort>> {

        @Override
        public List<Resort> convert(Data data) throws Exception {
            List<Resort> resortsList = new ArrayList<Resort>();
            JSONArray jsonArrayFindGeoCodeResorts = null;

            JSONObject rootJson = JSONObjectConverter.instance.convert(data);
            // getJSONObject and getJSONArray throw JSONException when a key is missing or holds
            // another type, so a malformed body fails the conversion instead of yielding an empty
            // list.
            JSONObject searchResortsByGeocodeResponse = rootJson.getJSONObject("searchResortsByGeocodeResponse");
            jsonArrayFindGeoCodeResorts = searchResortsByGeocodeResponse.getJSONArray("return");
            
            resortsList = Resort.buildResortsFromGeoCodeResponse(jsonArrayFindGeoCodeResorts);
            return resortsList;
          }
    }
