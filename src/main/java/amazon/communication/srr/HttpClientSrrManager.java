package amazon.communication.srr;

import amazon.communication.MissingCredentialsException;
import amazon.communication.TimeoutException;

import java.net.HttpURLConnection;

/**
 * Sends single requests to endpoints over HTTP.
 */
public interface HttpClientSrrManager {
    /**
     * Sends the request and waits for the response.
     *
     * @return the connection, with the response ready to read
     * @throws IllegalAccessException if the caller may not reach the endpoint
     * @throws TimeoutException if no response came within the request's timeout
     * @throws MissingCredentialsException if the request's account has no credentials
     */
    HttpURLConnection makeRequestSyncDiscovery(SrrRequest request)
            throws IllegalAccessException, TimeoutException, MissingCredentialsException;
}
