/*
 * Keeps header name/value pairs in a nested Bundle under "auth.headers" inside a data Bundle and
 * reads them back into a map. putHeader creates the nested Bundle on first use; extractHeaders
 * returns an empty map when it is absent.
 */
package com.amazon.identity.auth.request;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AuthHeaders {

    /**
     * Timeout of 20 seconds, in milliseconds.
     */
    public static final long timeoutMillis = TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS);

	public static Map<String, String> extractHeaders(Bundle data) {
		final Map<String, String> headers = new HashMap<String, String>();

		Bundle authHeaders = data.getBundle("auth.headers");
		if (authHeaders != null) {

			// Add all the headers in the authHeaders dictionary
			for (String name : authHeaders.keySet()) {
				headers.put(name, authHeaders.getString(name));
			}
		}
		return headers;
	}

	public static void putHeader(Bundle data, String headerName, String headerValue) {
		Bundle authHeaders = data.getBundle("auth.headers");

		// Attaching the new Bundle to data lets later putHeader and extractHeaders calls find it.
		if (authHeaders == null) {
			authHeaders = new Bundle();
			data.putBundle("auth.headers", authHeaders);
		}

		authHeaders.putString(headerName, headerValue);
	}
}
