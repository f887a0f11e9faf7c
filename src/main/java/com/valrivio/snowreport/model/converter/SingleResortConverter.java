/*
 * Converts the response data to one JSON object and builds a single ResortDetail from it.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.ResortDetail;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.uberutils.UberLog;

import org.json.JSONObject;

public class SingleResortConverter implements IDataConverter<ResortDetail> {
	
	private static final String LOG_TAG = SingleResortConverter.class.getSimpleName();

    @Override
    public ResortDetail convert(Data data) throws Exception {
		try {
	        JSONObject jsonObjRegion = JSONObjectConverter.instance.convert(data);
	        ResortDetail resortDetail = new ResortDetail(jsonObjRegion);
	        return resortDetail;
      }
      catch(Exception e) {
			// Any failure, from conversion or from the ResortDetail constructor, is logged as a
			// warning and rethrown unchanged, so callers still see the original exception.
			UberLog.w(LOG_TAG, e.getMessage(), e);
			throw e;
      }
    }
}
