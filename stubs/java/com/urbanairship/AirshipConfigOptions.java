// Stand-in for Urban Airship's com.urbanairship.AirshipConfigOptions: here it only names the replacement
// push server.
package com.urbanairship;

/**
 * Settings handed to {@link UAirship#takeOff}.
 */
public class AirshipConfigOptions {
    /** Base URL of the push server, e.g. "http://localhost:18080/push". Required. */
    public String pushServerUrl;
}
