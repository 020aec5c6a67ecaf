/*
 * Sends ad HTTP requests over HttpURLConnection with retries: pingHttpServer only cares whether a
 * 2xx status came back, while processHttpRequest also returns the response body as a string. Each
 * attempt opens a fresh connection, applies the timeout to both connecting and reading, adds the
 * stored cookie header, applies the shared HttpParameters, checks the status, saves any cookies
 * that came back and then closes the stream and disconnects. A failed attempt records an
 * AdNetworkException, and after the last try the most recent one is thrown.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DefaultAdHttpClient extends AdHttpClient {
    
    /**
     * Bounds of the accepted status range, both inclusive, so 200 and 299 pass while 199 and 300
     * count as errors.
     */
    private static final int MINIMUM_GOOD_HTTP_CODE = 200;
    private static final int MAXIMUM_GOOD_HTTP_CODE = 299;

    public DefaultAdHttpClient(final HttpParameters httpParams) {
        // Without a cookie store given, the client uses a NoopCookieStore.
        this(httpParams, new NoopCookieStore());
    }

    public DefaultAdHttpClient(final HttpParameters httpParams, final HttpCookieStore cookieStore) {
        super(httpParams, cookieStore);
    }

    /**
     * Closes the stream first and then disconnects; either argument may be null because a failed
     * attempt may not have reached the point where they are set.
     */
    private static void closeQuietly(final InputStream stream, final HttpURLConnection urlConnection) {
        Closeables.closeQuietly(stream);
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    @Override
    protected void pingHttpServer(final URL url, final int maximumTries, final int timeoutMillis) throws AdNetworkException {
        // Counts down from maximumTries; with zero or a negative value the loop never runs and the
        // empty AdNetworkException below is thrown.
        int tries = maximumTries;
        boolean success = false;
        // Starts as an exception with no message so that there is always something to throw, even
        // if no attempt ran.
        AdNetworkException lastException = new AdNetworkException();
        
        // With maximumTries 3, a 500 followed by a 200 ends the loop after two attempts, while
        // three failures leave the third attempt's exception in lastException.
        while ((tries > 0) && !success) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                // Initialize stuff for request
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(timeoutMillis);
                urlConnection.setReadTimeout(timeoutMillis);
                

                // Set cookies
                final String cookieHeader = mCookieStore.getCookie(url);
                if (cookieHeader != null) {
                    urlConnection.setRequestProperty("Cookie", cookieHeader);
                }

                // Applies the shared HttpParameters to the connection after the cookie header and
                // before the response code is read.
                updateParameters(urlConnection, getHttpParameters());

                // Check response code
                int responseCode = -1;
                
                // The server could send a RST reseting the connection. This leads to an ArrayIndexOutOfBoundsException
                // in Android frameworks when accessing the response code. Catch it here to retry.
                try {
                    responseCode = urlConnection.getResponseCode();
                    // A 2xx status is the only thing that sets success; the body is never read.
                    if (responseCode >= MINIMUM_GOOD_HTTP_CODE && responseCode <= MAXIMUM_GOOD_HTTP_CODE) {
                        success = true;
                    } else {
                        lastException = new AdNetworkException(String.format(Locale.US, 
                                "Error response from server. Error Code(%d) for url: %s", responseCode, url.toString()));
                    }
                } catch (final ArrayIndexOutOfBoundsException ex) {
                    lastException = new AdNetworkException(String.format("Exception %s caught closing stream for url: %s",
                            ex.getMessage(), url.toString()));

                    success = false;
                }
                
                // Save cookies that were received
                setCookies(urlConnection);

                // We're not interested in the contents of the response, only in the status code
                inputStream = urlConnection.getInputStream();
            } catch (final IOException e) {
                // Any IOException from opening, configuring or reading the connection lands here
                // and leaves success unchanged for this attempt.
                lastException = new AdNetworkException(e);
            } finally {
                // This may throw an ArrayIndexOutOfBoundsException due to a Server side RST
                try {
                    // Runs on every attempt, including ones that failed.
                    closeQuietly(inputStream, urlConnection);
                } catch (final ArrayIndexOutOfBoundsException ex) {
                    // A failure while closing turns the attempt back into a failure, even after a
                    // 2xx status, so the loop tries again.
                    success = false;
                    lastException = new AdNetworkException(String.format("Exception %s caught closing stream for url: %s",
                            ex.getMessage(), url.toString()));
                }
            }

            // Decremented after the finally block, so every attempt uses up one try whatever its
            // outcome.
            --tries;
        }

        if (!success) {
            throw lastException;
        }
    }

    @Override
    protected String processHttpRequest(final URL url, final int maximumTries, final int timeoutMillis) throws AdNetworkException {
        // A non-null response is the only sign of success, and it also stops the loop.
        String response = null;
        AdNetworkException lastException = new AdNetworkException();
        
        for (int tries = 0; (response == null) && (tries < maximumTries); ++tries) {
            HttpURLConnection urlConnection = null;
            BufferedInputStream bufferedInputStream = null;

            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(timeoutMillis);
                urlConnection.setReadTimeout(timeoutMillis);

                // Set cookies
                final String cookieHeader = mCookieStore.getCookie(url);
                if (cookieHeader != null) {
                    urlConnection.setRequestProperty("Cookie", cookieHeader);
                }

                updateParameters(urlConnection, getHttpParameters());

                // Check response code
                final int responseCode = urlConnection.getResponseCode();
                // A non-2xx status skips the cookie saving and body reading; continue still runs
                // the finally block and the ++tries step.
                if(responseCode < MINIMUM_GOOD_HTTP_CODE 
                        || responseCode > MAXIMUM_GOOD_HTTP_CODE) {

                    response = null;
                    lastException = new AdNetworkException(String.format(Locale.US, 
                            "Error response from server. Error Code(%d) for url: %s", responseCode, url.toString()));
                    continue;
                }

                // Save cookies that were received
                setCookies(urlConnection);

                // Fetch response body
                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                // The body is read only after the cookies have been saved, so cookies from a
                // successful response are stored before it is returned.
                response = convertStreamToString(bufferedInputStream);
            } catch (final IOException e) {
                response = null;
                lastException = new AdNetworkException(e);
            } finally {
                // Closes the buffered stream, if one was created, and disconnects on every
                // attempt.
                closeQuietly(bufferedInputStream, urlConnection);
            }
        }

        // After maximumTries attempts with no body, or none at all when maximumTries is zero or
        // less, the last recorded exception is thrown.
        if (response == null) {
            throw lastException;
        }

        return response;
    }
}
