/*
 * Opens an HTTP connection through SecureConnectionFactory and sets the request's timeout for both
 * connect and read. On an IOException it tries again while RetryLogic allows, sleeping between
 * attempts. A null RetryLogic means one attempt, and a null context means the default timeout.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.framework.security.SecureConnectionFactory;
import com.amazon.identity.auth.device.utils.DcpLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens HTTP connections with the request's timeouts, trying again as the retry logic allows when
 * opening fails.
 */
public final class ConnectionBuilder {
    private static final String TAG = ConnectionBuilder.class.getName();

    private ConnectionBuilder() {
    }

    public static HttpURLConnection createConnection(final URL url, final RetryLogic retryLogic,
                                                     final AuthRequestContext requestContext, final Context context)
            throws IOException {
        final RetryLogic retries = retryLogic == null ? RetryLogic.noRetry() : retryLogic;
        final AuthRequestContext settings = requestContext == null ? new AuthRequestContext() : requestContext;
        int attempt = 1;
        while (true) {
            try {
                final URLConnection connection = SecureConnectionFactory.openConnection(url);
                // A non-HTTP connection is thrown inside the try, so it counts as a failed attempt
                // and may be retried.
                if (!(connection instanceof HttpURLConnection)) {
                    throw new IOException("Not an HTTP URL: " + url);
                }
                connection.setConnectTimeout(settings.getTimeoutMs());
                connection.setReadTimeout(settings.getTimeoutMs());
                return (HttpURLConnection) connection;
            } catch (final IOException e) {
                // With noRetry, attempt 1 fails the check (1 < 1 is false), so the first error is
                // rethrown. With RetryLogic(3, 500) the waits are 500 and then 1000 ms, and the
                // third failure is rethrown.
                if (!retries.shouldRetry(attempt, e)) {
                    throw e;
                }
                DcpLog.log(TAG, "Opening the connection failed, attempt " + attempt);
                try {
                    Thread.sleep(retries.getDelayMs(attempt));
                } catch (final InterruptedException interrupted) {
                    // Restores the interrupt flag before throwing, so callers still see the thread
                    // as interrupted.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting to retry");
                }
                attempt++;
            }
        }
    }
}
