/*
 * Converts the response data to a top-level JSON array through JSONArrayConverter and wraps each
 * element in a ResortDetail, keeping array order.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.ResortDetail;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResortDetailsListConverter implements IDataConverter<List<ResortDetail>> {

    @Override
    public List<ResortDetail> convert(Data data) throws Exception {
        List<ResortDetail> resortsList = new ArrayList<ResortDetail>();
        JSONArray aryResorts = JSONArrayConverter.instance.convert(data);
        for(int i = 0; i < aryResorts.length(); i++) {
            // optJSONObject yields null for an element that is not an object, and that null is
            // still handed to ResortDetail, so the list gets one entry per array element.
            JSONObject jsonObjRegion = aryResorts.optJSONObject(i);
            resortsList.add(new ResortDetail(jsonObjRegion));
        }
        return resortsList;
      }
}
