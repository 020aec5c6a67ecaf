// Stand-in for the device utility library's com.amazon.device.utils.OAuthHelper (no registry serves it).
package com.amazon.device.utils;

/**
 * Supplies the OAuth access token that uploads authenticate with.
 */
public interface OAuthHelper {
    String getAccessToken() throws Exception;
}
