/*
 * Signs each outgoing Bolt request with headers obtained from MAP's ADP authenticator. Before the
 * request runs, beforeExecute waits for MAP initialization and picks the current household user's
 * account id, or null when there is none. It then converts the request URL to an Android Uri,
 * copies the body bytes into a buffer and blocks until MAP returns the headers. Returned headers
 * with non-empty keys and values replace same-named request headers. Any failure to get them ends
 * in MissingAuthTokenException.
 */
package com.amazon.avod.service;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import okhttp3.Headers;

import okio.Buffer;

/**
 * A Bolt interceptor that applies the authentication headers returned by MAP when making
 * a request.
 */
public class ADPAuthenticatingHttpInterceptor implements HttpInterceptor {
    /**
     * Context handed to the AuthenticationMethodFactory that is created for every request.
     */
    private final Context mContext;
    /**
     * Supplies the current household user, whose account id selects the MAP account.
     */
    private final AndroidIdentity mIdentity;

    /**
     * The application context for the app to derive authentication information with.
     *
     * @param context the application context for MAP. Must not be {@code null}.
     */
    public ADPAuthenticatingHttpInterceptor(@Nonnull final Context context) {
        // Takes the identity from the shared components singleton; the package-private constructor
        // lets tests inject one instead.
        this(context, ServiceClientSharedComponents.getInstance().getIdentity());
    }

    /**
     * See {@link ADPAuthenticatingHttpInterceptor#ADPAuthenticatingHttpInterceptor(Context)}.
     *
     * @param identity an instance of the application's {@link AndroidIdentity}.
     */
    @VisibleForTesting
    ADPAuthenticatingHttpInterceptor(@Nonnull final Context context,
                                     @Nonnull final AndroidIdentity identity) {
        mContext = Preconditions.checkNotNull(context, "context");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    @Override
    public void beforeExecute(@Nonnull final Params params, @Nonnull final NetworkContext netContext)
            throws IOException {
        // MAP initialization is awaited first so that the factory and authenticator below are
        // created against an initialized MAP.
        AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
        Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
        // When no current user is present, dmId stays null and the factory is created without an
        // account id.
        String dmId = user.isPresent() ? user.get().getAccountId() : null;
        // A new factory and authentication method are built per request, so a change of current
        // user applies to the next request.
        AuthenticationMethodFactory factory = new AuthenticationMethodFactory(mContext, dmId);
        AuthenticationMethod authenticationMethod = factory.
                newAuthenticationMethod(AuthenticationType.ADPAuthenticator);

        // MAP expects an Android Uri, so convert the request URL into one.
        Uri uri;
        try {
            uri = Uri.parse(netContext.getRequest().getUrl().toURI().toString());
        } catch (URISyntaxException e) {
            // Rethrown as MalformedURLException, an IOException, to fit the beforeExecute throws
            // clause; the message keeps the URL text.
            throw new MalformedURLException(
                    String.format("Could not parse URL to URI: %s", netContext.getRequest().getUrl()));
        }

        final Buffer buffer = new Buffer();
        // The whole body is written into memory because MAP takes it as a byte array when
        // computing the headers.
        netContext.getRequest().getBody().toRequestBody().writeTo(buffer);

        // Passes the HTTP method name, such as GET, the current headers as a multimap and the body
        // bytes; the last argument is null.
        MAPFuture<Bundle> authHeadersFut = authenticationMethod.getAuthenticationHeadersForRequest(uri,
                netContext.getRequest().getMethod().name(),
                netContext.getRequest().getHeaders().toMultimap(), buffer.readByteArray(), null);

        Bundle versionOneResult;
        try {
            // Blocks until MAP has returned the headers.
            versionOneResult = authHeadersFut.get();
        } catch (InterruptedException e) {
            // The three failure kinds become MissingAuthTokenException with the cause kept, so
            // callers handle one exception type.
            throw new MissingAuthTokenException("Could not retrieve headers (Interrupted)", e);
        } catch (ExecutionException e) {
            throw new MissingAuthTokenException("Could not retrieve headers (Execution)", e);
        } catch (MAPCallbackErrorException e) {
            throw new MissingAuthTokenException("Could not retrieve headers (MAPCallback)", e);
        }

        if (versionOneResult != null) {
            // The headers sit in a nested bundle under the auth.headers key rather than in the
            // outer result bundle.
            final Bundle authHeaders = versionOneResult.getBundle("auth.headers");
            if (authHeaders == null) {
                throw new MissingAuthTokenException("Received null authentication headers from MAP");
            }
            // Copy every non-empty authentication header onto the request.
            final Headers.Builder headersBuilder = params.getHeadersBuilder();
            // An entry with an empty or null key or value is skipped; every other entry is copied.
            for (final String key : authHeaders.keySet()) {
                if (!Strings.isNullOrEmpty(key)) {
                    final String value = authHeaders.getString(key, null);
                    if (!Strings.isNullOrEmpty(value)) {
                        // set replaces any existing header of the same name instead of adding a
                        // second value.
                        headersBuilder.set(key, value);

                        // The header value is masked before it is logged.
                        DLog.devf("ADP Authentication Header key = [%s], "
                        + "value = [%s] for request [%s]", key, DLog.maskString(value),
                                params.getUrl());
                    }
                }
            }
            // Headers are written back only after the loop, so an exception thrown earlier leaves
            // the request headers unchanged.
            params.setHeaders(headersBuilder.build());
        } else {
            // A null outer bundle is treated the same as missing headers and ends beforeExecute
            // with MissingAuthTokenException.
            throw new MissingAuthTokenException("Received null authentication bundle from MAP");
        }
    }
}
