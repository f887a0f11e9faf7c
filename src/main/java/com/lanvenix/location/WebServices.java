/*
 * Shared HTTP helpers for the lookup tasks. They are called in order: executeGet to connect,
 * verifyJSON to check the content type, then readInput to read the body.
 */
package com.lanvenix.location;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class WebServices {

	public static HttpURLConnection executeGet(final String url) throws IOException {
		
		// prepare the urlConnection 
		String host = System.getProperty("lanvenix.location.host");
		URL theURL = new URL(host == null ? url : url.replaceFirst("^[^:/]+://[^/]+", host));
		HttpURLConnection urlConnection = (HttpURLConnection) theURL.openConnection();
		
		// execute the request
		urlConnection.connect();

		return urlConnection;
	}

	public static String readInput(final InputStream in) throws IOException {
		
		// read the input stream into a string
		InputStreamReader reader = new InputStreamReader(in, "utf8");
		
		StringBuilder buf = new StringBuilder();
		char[] buffer = new char[2048];
		// Reads 2048-character chunks until the reader reports -1 at the end of the stream.
		int read = reader.read(buffer, 0, 2048);
		while (read != -1) {
			buf.append(buffer, 0, read);
			read = reader.read(buffer, 0, 2048);
		}
		
		return buf.toString();
	}

	/**
	 * This is a substring check, so "application/json; charset=UTF-8" passes while "text/html"
	 * throws.
	 */
	public static void verifyJSON(HttpURLConnection urlConnection) throws Exception {
		// TODO what about application/javascript.
		if (!urlConnection.getHeaderField("Content-Type").contains("application/json")) {
			throw new Exception("Response application type was not json");
		}
	}
	
}
