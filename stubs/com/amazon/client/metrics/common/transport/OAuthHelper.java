// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.common.transport;

/**
 * Supplies the access token with which recorded metrics would be uploaded for the signed-in account.
 */
public interface OAuthHelper {
    String getAccessToken() throws Exception;
}
