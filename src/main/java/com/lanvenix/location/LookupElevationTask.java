/*
 * Fetches the ground elevation at a latitude/longitude pair on a background thread. doInBackground
 * follows the same sequence as the address lookup: it checks the ranges and URL-encodes the pair
 * into a locations query. It then runs WebServices.executeGet, verifyJSON and readInput before
 * parsing the JSON. Input, network and parse failures are returned as the exception on
 * ElevationResult rather than thrown.
 */
package com.lanvenix.location;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LookupElevationTask extends AsyncTask<Void, Void, ElevationResult> {

	private final double longitude;

	private final double latitude;

	public LookupElevationTask(double latitude, double longitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	protected ElevationResult doInBackground(Void... unused) {

		final ElevationResult elevationResult = new ElevationResult();

		// The bounds here and for longitude are inclusive: -90.0 and 180.0 pass, while -90.1 or
		// 180.5 stop the task before any network call.
		if ((latitude < -90.0) || (latitude > 90)) {
			elevationResult
					.setException(new GoogleAPIException(GoogleAPIErrorCode.INVALID_LATITUDE));
			return elevationResult;
		}

		if ((longitude < -180.0) || (longitude > 180.0)) {
			elevationResult.setException(new GoogleAPIException(GoogleAPIErrorCode.INVALID_LONGITUDE));
			return elevationResult;
		}

	    String query = latitude + "," + longitude;
	    
	    String encodedQuery;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			elevationResult.setException(e);
			return elevationResult;
		}

	    final String url =
	      "https://maps.googleapis.com/maps/api/elevation/json?locations=" +
	      encodedQuery +
	      "&sensor=false";



	    HttpURLConnection httpUrlConnection = null;

	    String json;
	    
	    /*
		 * Execute a GET against the Google APIs to get the elevation information
		 */
		try {
			httpUrlConnection = WebServices.executeGet(url);

			// check if the response is json
			WebServices.verifyJSON(httpUrlConnection);

			// read the stream to a string
			json = WebServices.readInput(httpUrlConnection.getInputStream());
		} catch (final IOException e1) {
			elevationResult.setException(e1);
			return elevationResult;
		} catch (final Exception e) {
			elevationResult.setException(e);
			return elevationResult;
		} finally {
			// Runs once the body has been read, so the connection is closed on the success path
			// and after each caught failure.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}
		
		final JSONTokener tokener = new JSONTokener(json);
		try {
			final JSONObject jsonObject = (JSONObject) tokener.nextValue();

			// Status OK with at least one result sets the elevation. OK with no results or a
			// ZERO_RESULTS status gives ZERO_RESULTS, and any other status gives NON_OK_RESULT.
			if (jsonObject.getString("status").equalsIgnoreCase("OK")) {

				final JSONArray locationResultArray = jsonObject.getJSONArray("results");

				if (locationResultArray.length() > 0) {

					// Only the first entry's elevation is read; a missing key throws
					// JSONException, which is stored below.
					final double elevation = locationResultArray.getJSONObject(0).getDouble("elevation");

					elevationResult.setElevation(elevation);

				} else {
					elevationResult.setException(new GoogleAPIException(
							GoogleAPIErrorCode.ZERO_RESULTS));
				}
			} else if (jsonObject.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
				elevationResult.setException(new GoogleAPIException(GoogleAPIErrorCode.ZERO_RESULTS));
			} else {
				elevationResult.setException(new GoogleAPIException(GoogleAPIErrorCode.NON_OK_RESULT));
			}
		} catch (final JSONException e) {
			elevationResult.setException(e);
		}

		return elevationResult;
	}
}
