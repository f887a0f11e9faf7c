/*
 * Converts the response data to a top-level JSON array and creates one Resort per element in
 * order; an empty array gives an empty list.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.Resort;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResortsListConverter implements IDataConverter<List<Resort>> {

    @Override
    public List<Resort> convert(Data data) throws Exception {
        List<Resort> resortsList = new ArrayList<Resort>();
        JSONArray aryResorts = JSONArrayConverter.instance.convert(data);
        for(int i = 0; i < aryResorts.length(); i++) {
            // A non-object element comes back as null from optJSONObject and is passed to the
            // Resort constructor as is.
            JSONObject jsonObjResort = aryResorts.optJSONObject(i);
            resortsList.add(new Resort(jsonObjResort));
        }
        return resortsList;
      }
}
