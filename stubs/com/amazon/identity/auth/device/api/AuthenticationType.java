// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.AuthenticationType (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * How requests are authenticated.
 */
public enum AuthenticationType {
    /** Requests signed with the account's device key. */
    ADPAuthenticator,
    /** Requests carrying the account's OAuth access token. */
    OAuth
}
