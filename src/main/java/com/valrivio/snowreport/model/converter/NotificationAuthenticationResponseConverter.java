/*
 * Converts the response data to a JSON object, logs it at debug level, and builds a
 * ServerAuthenticationResponse from its nested user object.
 */
package com.valrivio.snowreport.model.converter;

import com.valrivio.snowreport.server.ServerAuthenticationResponse;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.uberutils.UberLog;

import org.json.JSONObject;

//This class will convert the data sent to the application from the server
//and convert it into a ServerAuthenticationResponse
public class NotificationAuthenticationResponseConverter implements IDataConverter<ServerAuthenticationResponse> {
	
	@Override
    public ServerAuthenticationResponse convert(Data data) throws Exception {
        JSONObject authenticationJsonResponse = JSONObjectConverter.instance.convert(data);
        UberLog.d("NotiAuthRespConv", "authenticationJSONResponse = " + (authenticationJsonResponse != null ? authenticationJsonResponse.toString() : "NULL"));
        // getJSONObject throws JSONException when the user key is absent or is not an object, so
        // the caller gets an exception instead of a response.
        final JSONObject userAuthenticationJSON = authenticationJsonResponse.getJSONObject("user");
        final ServerAuthenticationResponse serverAuthenticationResponse = new ServerAuthenticationResponse(userAuthenticationJSON);
        
        return serverAuthenticationResponse;
	}

}
