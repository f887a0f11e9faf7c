/*
 * Turns a latitude/longitude pair into a one-line formatted address on a background thread.
 * doInBackground validates the ranges and URL-encodes the pair into a reverse-geocode query. It
 * then calls WebServices.executeGet, verifyJSON and readInput in that order before parsing the
 * reply. Failures from bad coordinates, encoding, the network, a non-JSON content type or missing
 * JSON keys come back as the exception on the returned AddressResult instead of being thrown.
 */
package com.lanvenix.location;

import android.location.Address;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LookupAddressTask extends AsyncTask<Void, Void, AddressResult> {

	private final double longitude;

	private final double latitude;

	public LookupAddressTask(double latitude, double longitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	protected AddressResult doInBackground(final Void... unused) {

		final AddressResult addressResult = new AddressResult();

		// Both bounds are inclusive: 90.0 passes, while 90.5 is rejected before any request is
		// made.
		if ((latitude < -90.0) || (latitude > 90)) {
			addressResult
					.setException(new GoogleAPIException(GoogleAPIErrorCode.INVALID_LATITUDE));
			return addressResult;
		}

		if ((longitude < -180.0) || (longitude > 180.0)) {
			addressResult.setException(new GoogleAPIException(GoogleAPIErrorCode.INVALID_LONGITUDE));
			return addressResult;
		}

		// Double.toString joins the pair, so 51.5 and -0.12 give "51.5,-0.12", which encodes to
		// "51.5%2C-0.12".
		String query = latitude + "," + longitude;

		String encodedQuery;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			addressResult.setException(e);
			return addressResult;
		}

		final String url = "https://maps.google.com/maps/api/geocode/json?latlng=" + encodedQuery
				+ "&sensor=false";

		HttpURLConnection httpUrlConnection = null;

		String json;

		/*
		 * Execute a GET against the Google APIs to get the address information
		 */
		try {
			httpUrlConnection = WebServices.executeGet(url);

			// check if the response is json
			WebServices.verifyJSON(httpUrlConnection);

			// read the stream to a string
			json = WebServices.readInput(httpUrlConnection.getInputStream());
		} catch (final IOException e1) {
			addressResult.setException(e1);
			return addressResult;
		} catch (final Exception e) {
			addressResult.setException(e);
			return addressResult;
		} finally {
			// Runs after readInput has drained the stream, so the connection is released on
			// success as well as after any caught failure.
			if (httpUrlConnection != null) {
				httpUrlConnection.disconnect();
			}
		}

		final JSONTokener tokener = new JSONTokener(json);
		try {
			final JSONObject jsonObject = (JSONObject) tokener.nextValue();

			// OK with a non-empty results array yields an address. OK with an empty array and a
			// ZERO_RESULTS status both map to ZERO_RESULTS, and any other status maps to
			// NON_OK_RESULT.
			if (jsonObject.getString("status").equalsIgnoreCase("OK")) {

				final JSONArray locationResultArray = jsonObject.getJSONArray("results");

				if (locationResultArray.length() > 0) {

					final String formattedAddress = locationResultArray.getJSONObject(0).getString(
							"formatted_address");

					// TODO handle results not just first result
					final Address address = new Address(Locale.getDefault());
					address.setAddressLine(0, formattedAddress);

					addressResult.setAddress(address);

				} else {
					addressResult.setException(new GoogleAPIException(
							GoogleAPIErrorCode.ZERO_RESULTS));
				}
			} else if (jsonObject.getString("status").equalsIgnoreCase("ZERO_RESULTS")) {
				addressResult
						.setException(new GoogleAPIException(GoogleAPIErrorCode.ZERO_RESULTS));
			} else {
				addressResult
						.setException(new GoogleAPIException(GoogleAPIErrorCode.NON_OK_RESULT));
			}
		} catch (final JSONException e) {
			addressResult.setException(e);
		}

		return addressResult;
	}
}
