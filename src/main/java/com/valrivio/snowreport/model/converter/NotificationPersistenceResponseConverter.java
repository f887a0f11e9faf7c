package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.server.NotificationPersistenceResponse;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;

import org.json.JSONObject;

//This class will convert the data sent to the application from the server and
//convert it into a NotificationPersistenceResponse
public class NotificationPersistenceResponseConverter implements IDataConverter<NotificationPersistenceResponse> {

	@Override
	public NotificationPersistenceResponse convert(Data data) throws Exception {
		JSONObject responseJson = JSONObjectConverter.instance.convert(data);
		
		// Gets the whole root object, not a nested key. Interpreting its fields is left to the
		// response class.
		final NotificationPersistenceResponse notificationPersistenceResponse = new NotificationPersistenceResponse(responseJson);
        
		return notificationPersistenceResponse;
	}
	
	
	
}
