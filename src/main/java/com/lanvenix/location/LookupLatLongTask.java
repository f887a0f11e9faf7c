/*
 * Geocodes an address string into a Location on a background thread. doInBackground takes only the
 * first parameter, rejects a blank one and URL-encodes it into an address query. It then uses
 * WebServices.executeGet, verifyJSON and readInput before parsing the JSON reply. Encoding,
 * network, content-type and JSON failures are stored as the exception on the returned
 * LocationResult rather than thrown.
 */
package com.lanvenix.location;

import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Convert an address string to a latitude/longitude point. 
 */
public class LookupLatLongTask extends AsyncTask<String, Void, LocationResult> {

	@Override
	protected LocationResult doInBackground(final String... params) {

		final LocationResult locationResult = new LocationResult();

		// Null, empty and whitespace-only strings such as "  " are rejected; any parameters after
		// the first are ignored.
		if (params[0] == null || params[0].trim().length() == 0)
		{
			locationResult.setException(new IllegalArgumentException("Address is null or empty"));
			return locationResult;
		}
		
		String query = params[0];
	    String encodedQuery;
		try {
			// Encoding turns spaces into plus signs, so "1 Main St" is sent as "1+Main+St".
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			locationResult.setException(e);
			return locationResult;
		}

	    final String url =
	      "https://maps.google.com/maps/api/geocode/json?address=" +
	      encodedQuery +
	      "&sensor=false";
	    
		HttpURLConnection httpUrlConnection = null;

		String json;
		
		/*
		 * Execute a GET against the Google APIs to get the location information
		 */
		try {
			httpUrlConnection = WebServices.executeGet(url);

			// check if the response is json
			WebServices.verifyJSON(httpUrlConnection);

			// read the stream to a string
			json = WebServices.readInput(httpUrlConnection.getInputStream());
		} catch (final IOException e1) {
			locationResult.setException(e1);
			return locationResult;
		} catch (final Exception e) {
			locationResult.setException(e);
			return locationResult;
		} finally {
			// Runs after the body has been read, so the connection is released on success and
			// after each caught failure.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}

		final JSONTokener tokener = new JSONTokener(json);
		try {
			final JSONObject jsonObject = (JSONObject) tokener.nextValue();

			// OK with a non-empty results array yields a location. OK with an empty array or a
			// ZERO_RESULTS status yields ZERO_RESULTS, and anything else yields NON_OK_RESULT.
			if (jsonObject.getString("status").equalsIgnoreCase("OK")) {

				final JSONArray locationResultArray = jsonObject.getJSONArray("results");

				if (locationResultArray.length() > 0) {

					// Coordinates are read from the first result's geometry.location object; any
					// missing level throws JSONException.
					final JSONObject locationObject =
					    locationResultArray.getJSONObject(0).
					      getJSONObject("geometry").
					      getJSONObject("location");

					final double latitude = locationObject.getDouble("lat");
					final double longitude = locationObject.getDouble("lng");

					// The Location gets the provider name "Google" and only latitude and
					// longitude; its other fields keep their defaults.
					final Location newLocation = new Location("Google");
					newLocation.setLatitude(latitude);
					newLocation.setLongitude(longitude);

					locationResult.setLocation(newLocation);

				} else {
					locationResult.setException(new GoogleAPIException(
							GoogleAPIErrorCode.ZERO_RESULTS));
				}
			} else if (jsonObject.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
				locationResult.setException(new GoogleAPIException(GoogleAPIErrorCode.ZERO_RESULTS));
			} else {
				locationResult.setException(new GoogleAPIException(GoogleAPIErrorCode.NON_OK_RESULT));
			}
		} catch (final JSONException e) {
			locationResult.setException(e);
		}

		return locationResult;
	}
}
