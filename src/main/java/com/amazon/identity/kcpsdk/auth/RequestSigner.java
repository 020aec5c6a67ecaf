/*
 * Adds authentication headers to a WebRequest, using the ADPAuthenticator method built for the
 * credentials' directed id. sign copies the request's headers into the multi-valued form the
 * method expects, waits for its result, and writes each returned header back onto the request. Any
 * failure while computing the headers becomes an IOException.
 */
package com.amazon.identity.kcpsdk.auth;

import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.credentials.Credentials;
import com.amazon.identity.kcpsdk.common.WebRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adds the authentication headers of its {@link Credentials} to requests. A disabled signer, or
 * one without an account, leaves requests as they are.
 */
public class RequestSigner {
    private final Credentials mCredentials;
    /**
     * Signing is on until setEnabled(false) is called; while it is off, sign returns at once.
     */
    private boolean mEnabled = true;

    public RequestSigner(final Credentials credentials) {
        mCredentials = credentials;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(final boolean enabled) {
        mEnabled = enabled;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    /**
     * @throws IOException if the headers could not be computed
     */
    public void sign(final WebRequest request) throws IOException {
        // A disabled signer, null credentials or credentials without a directed id leave the
        // request unchanged and throw nothing.
        if (!mEnabled || mCredentials == null || mCredentials.getDirectedId() == null) {
            return;
        }
        final AuthenticationMethod method = new AuthenticationMethodFactory(mCredentials.getContext(),
                mCredentials.getDirectedId()).newAuthenticationMethod(AuthenticationType.ADPAuthenticator);
        // Each single header value is wrapped in a one-element list to fit the multi-valued form;
        // the TreeMap keeps the keys sorted.
        final Map<String, List<String>> headers = new TreeMap<>();
        for (final Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            headers.put(header.getKey(), Collections.singletonList(header.getValue()));
        }
        final Bundle authHeaders;
        try {
            // get() blocks the calling thread until the headers are computed; they are read from
            // the "auth.headers" bundle of the result.
            authHeaders = method.getAuthenticationHeadersForRequest(Uri.parse(request.getUrl().toString()),
                    request.getVerb(), headers, request.getBody(), null).get().getBundle("auth.headers");
        } catch (final Exception e) {
            // Every exception is wrapped in an IOException, which AuthenticatedWebRequest reports
            // as a network error.
            throw new IOException("Could not sign " + request.getRequestInfo(), e);
        }
        for (final String key : authHeaders.keySet()) {
            // setHeader replaces any request header of the same name.
            request.setHeader(key, authHeaders.getString(key));
        }
    }
}
