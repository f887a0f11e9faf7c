/*
 * Converts the response data to a top-level JSON array and builds one Webcam per element in order,
 * logging and rethrowing any failure.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.model.Webcam;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebcamConverter implements IDataConverter<List<Webcam>> {
	
	private static final String LOG_TAG = WebcamConverter.class.getSimpleName();

    @Override
    public List<Webcam> convert(Data data) throws Exception {
		try {
	        JSONArray aryWebcam = JSONArrayConverter.instance.convert(data);
	        List<Webcam> webcamList = new ArrayList<Webcam>();
	        for(int i = 0; i < aryWebcam.length(); i++) {
	            // getJSONObject throws for a non-object element, so one bad entry fails the whole
	            // list instead of being skipped.
	            JSONObject jsonObjRegion = aryWebcam.getJSONObject(i);
	            Webcam webcam = new Webcam(jsonObjRegion);
	            webcamList.add(webcam);
	        }
	        return webcamList;
      }
      catch(Exception e) {
			// The warning is logged before rethrowing, so the caller receives the same exception
			// and no partial list.
			UberLog.w(LOG_TAG, e.getMessage(), e);
			throw e;
      }
    }
}
