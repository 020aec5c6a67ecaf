/*
 * Static helpers that open HTTP connections and return each one through
 * AuthenticatedWebRequest.wrapConnection, plus one helper that logs a failed connection's error
 * body. Connections come from one of three sources: ConnectionBuilder with retry logic and request
 * context, AuthenticatedURLConnection with an authentication method, or SecureConnectionFactory
 * for a bare URL.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.framework.security.SecureConnectionFactory;
import com.amazon.identity.auth.device.utils.LogHelper;
import com.amazon.identity.auth.device.utils.StreamUtils;
import com.amazon.identity.kcpsdk.auth.AuthenticatedWebRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionUtils {
    private static final String TAG;
    
    static {
        TAG = ConnectionUtils.class.getName();
    }
    
    /**
     * The private constructor blocks instances, since every member is static.
     */
    private ConnectionUtils() {
    }
    
    public static HttpURLConnection createConnection(URL url, RetryLogic retryLogic, AuthRequestContext requestContext, Context context) throws IOException {
        return AuthenticatedWebRequest.wrapConnection(ConnectionBuilder.createConnection(url, retryLogic, requestContext, context));
    }
    
    public static void logErrorStream(HttpURLConnection connection, String source) throws IOException {
        // Starts as null so the finally block can close whatever was obtained, including nothing
        // when getErrorStream returns null.
        InputStream errorStream = null;
        try {
            errorStream = connection.getErrorStream();
            String errorText;
            // HttpURLConnection returns null here when the connection did not fail or the server
            // sent no error body, so a fixed placeholder text is logged instead.
            if (errorStream == null) {
                errorText = "No Error Stream Found";
            }
            else {
                // The whole body is read into memory and decoded with the platform default
                // charset, since no charset is passed.
                errorText = new String(StreamUtils.readStream(errorStream));
            }
            LogHelper.log("Received Error from %s: %s", new Object[] { source, errorText });
        }
        finally {
            StreamUtils.closeQuietly(errorStream);
        }
    }
    
    public static HttpURLConnection openConnection(HttpURLConnection connection, AuthenticationMethod method) throws IOException {
        return AuthenticatedWebRequest.wrapConnection(AuthenticatedURLConnection.openConnection(connection, method));
    }
    
    public static HttpURLConnection openConnection(URL url, AuthenticationMethod method) throws IOException {
        return AuthenticatedWebRequest.wrapConnection(AuthenticatedURLConnection.openConnection(url, method));
    }
    
    public static URLConnection openConnection(URL url) throws IOException {
        return AuthenticatedWebRequest.wrapConnection(SecureConnectionFactory.openConnection(url));
    }
}
