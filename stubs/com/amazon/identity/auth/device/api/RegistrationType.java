// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.RegistrationType (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * How {@link MAPAccountManager#registerAccount} proves who the account is.
 */
public enum RegistrationType {
    /** "authAccount" and "password" in the options. */
    WITH_LOGIN_CREDENTIALS,
    /** An AT-main token in the options. */
    FROM_ATMAIN,
    /** An access token in the options. */
    FROM_ACCESS_TOKEN,
    /** A delegated account of the account named in the options. */
    REGISTER_DELEGATED_ACCOUNT
}
