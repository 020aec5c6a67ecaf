// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.TokenKeys (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * Names of the tokens {@link TokenManagement} hands out.
 */
public final class TokenKeys {
    private TokenKeys() {
    }

    /** @return the key of the OAuth access token of the given package */
    public static String getAccessTokenKeyForPackage(final String packageName) {
        return "com.amazon.dcp.sso.token.oauth.amazon.access_token." + packageName;
    }
}
