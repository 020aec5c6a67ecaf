// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.AuthenticatedURLConnection (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections that carry an account's authentication headers. The headers are computed when
 * the connection is opened, over the request line only (the body is not known yet).
 */
public final class AuthenticatedURLConnection {
    private AuthenticatedURLConnection() {
    }

    public static HttpURLConnection openConnection(final URL url, final AuthenticationMethod method) throws IOException {
        return openConnection((HttpURLConnection) url.openConnection(), method);
    }

    public static HttpURLConnection openConnection(final HttpURLConnection connection, final AuthenticationMethod method)
            throws IOException {
        final Bundle result;
        try {
            result = method.getAuthenticationHeadersForRequest(Uri.parse(connection.getURL().toString()),
                    connection.getRequestMethod(), connection.getRequestProperties(), null, null).get();
        } catch (final Exception e) {
            throw new IOException("Could not authenticate " + connection.getURL(), e);
        }
        final Bundle headers = result.getBundle(AuthenticationMethod.KEY_AUTH_HEADERS);
        for (final String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.getString(key));
        }
        return connection;
    }
}
