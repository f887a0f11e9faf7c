/*
 * Parses a login reply into a server user id and an authentication token. The constructor reads
 * both required keys, then recomputes validity from the values themselves, so the result depends
 * only on whether both strings hold non-whitespace text.
 */
package com.valrivio.snowreport.server;

import com.crittercism.app.Crittercism;
import com.lanvenix.uberutils.UberLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps and encapsulates the login authentication response from the server.
 */
public class ServerAuthenticationResponse {

    private static String LOG_TAG = "ServerAuthResp";

    //  The SERVER user id
    String id;

    //  User authentication token
    String token;

    /**
     * For example, id "42" with token "   " trims to length 0, so valid is false.
     */
    boolean valid;

    public ServerAuthenticationResponse(JSONObject authenticationJSON) {

        try {
            // If "id" is missing, the token is never read and stays null.
            id = authenticationJSON.getString("id");
            token = authenticationJSON.getString("authentication_token");
            valid = true;

        } catch (JSONException e) {
            // The final check below recomputes this; after a throw at least one of id or token is
            // still null, so it also yields false.
            valid = false;
            UberLog.w(LOG_TAG, e.getMessage(), e);
            Crittercism.logHandledException(e);
        }

        // Both id and token must be non-empty
        valid = !(id == null || id.trim().length() == 0 || token == null || token.trim().length() == 0);
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder("[" + super.toString())
                .append('\n')
                .append("id=")
                .append(id)
                .append('\n')
                .append("token=")
                .append(token)
                .append('\n')
                .append("valid=")
                .append(valid)
                .append('\n')
                .append("]");
        return toStringBuilder.toString();
    }
}
