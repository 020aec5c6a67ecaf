// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.AuthenticationMethod (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes the authentication headers of a request for one account. ADP requests are signed with
 * HMAC-SHA256 under a key kept for the account on this device; OAuth requests carry the account's
 * access token. The result holds the headers as a Bundle under "auth.headers".
 */
public class AuthenticationMethod {
    public static final String KEY_AUTH_HEADERS = "auth.headers";
    private static final String ADP_TOKEN_KEY = "com.amazon.dcp.sso.token.device.adptoken";
    private static final String ADP_SIGNING_KEY = "com.amazon.dcp.sso.token.device.signingkey";

    private final Context mContext;
    private final String mDirectedId;
    private final AuthenticationType mType;

    AuthenticationMethod(final Context context, final String directedId, final AuthenticationType type) {
        mContext = context;
        mDirectedId = directedId;
        mType = type;
    }

    public MAPFuture<Bundle> getAuthenticationHeadersForRequest(final Uri uri, final String method,
                                                                final Map<String, List<String>> headers,
                                                                final byte[] body, final Callback callback) {
        final LocalAccountStore store = LocalAccountStore.get(mContext);
        if (!store.isRegistered(mDirectedId)) {
            return BundleFuture.of(null, LocalAccountStore.error(MAPAccountManager.RegistrationError.NO_ACCOUNT,
                    "No registered account to authenticate the request"), callback);
        }
        final TokenManagement tokens = new TokenManagement(mContext);
        final Bundle authHeaders = new Bundle();
        try {
            if (mType == AuthenticationType.OAuth) {
                final String token = tokens.getToken(mDirectedId,
                        TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName()), null, null).get()
                        .getString("value_key");
                authHeaders.putString("Authorization", "Bearer " + token);
            } else {
                final String adpToken = tokens.getToken(mDirectedId, ADP_TOKEN_KEY, longLived(), null).get()
                        .getString("value_key");
                final String signingKey = tokens.getToken(mDirectedId, ADP_SIGNING_KEY, longLived(), null).get()
                        .getString("value_key");
                final String timestamp = Long.toString(System.currentTimeMillis());
                authHeaders.putString("x-adp-token", adpToken);
                authHeaders.putString("x-adp-alg", "HmacSHA256");
                authHeaders.putString("x-adp-signature",
                        sign(signingKey, method, uri, timestamp, body == null ? new byte[0] : body) + ":" + timestamp);
            }
        } catch (final Exception e) {
            return BundleFuture.of(null, LocalAccountStore.error(MAPAccountManager.RegistrationError.UNRECOGNIZED,
                    "Could not authenticate the request: " + e.getMessage()), callback);
        }
        final Bundle result = new Bundle();
        result.putBundle(KEY_AUTH_HEADERS, authHeaders);
        return BundleFuture.of(result, null, callback);
    }

    private static Bundle longLived() {
        final Bundle options = new Bundle();
        options.putLong("com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec", Long.MAX_VALUE / 2);
        return options;
    }

    private static String sign(final String key, final String method, final Uri uri, final String timestamp,
                               final byte[] body) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        final String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
        final String query = uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery();
        mac.update((method + "\n" + path + query + "\n" + timestamp + "\n").getBytes(StandardCharsets.UTF_8));
        final byte[] signature = mac.doFinal(body);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : signature) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }
}
