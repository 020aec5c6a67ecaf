/*
 * Obtains a fresh OAuth access token for one account from MAP's TokenManagement and wraps the
 * outcome in a BearerToken. Every failure becomes a BearerToken holding a reason code rather than
 * a thrown exception. TokenManagement is built lazily on first use, after MAP initialization has
 * completed. A QA failure mode, which another thread can set, is checked at the start of each
 * fetch and can end it with a simulated failure before MAP is contacted.
 */
package com.amazon.avod.http.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches bearer tokens for this application from MAP.
 */
public class BearerTokenFetcher {
    private static final String KEY_ACCOUNT_RECOVER_CONTEXT_BUNDLE = "com.amazon.identity.mobi.account.recover.context";
    /**
     * Wait limit passed to each MAP getValue call.
     */
    private static final long FETCH_TOKEN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10);

    /** For QA to test MAP failure modes */
    public enum QASimulatedFailureMode { OFF, FAIL, RECOVERY }

    private final Supplier<TokenManagement> mTokenManagement;
    private final Context mContext;

    /**
     * Volatile so that a mode set by the QA hook on another thread takes effect on the next fetch
     * without locking.
     */
    private volatile QASimulatedFailureMode mSimulatedFailureMode = QASimulatedFailureMode.OFF;

    BearerTokenFetcher(@Nonnull final Context context) {
        // Memoized, so the first get() blocks until MAP initialization finishes and then builds
        // TokenManagement once with the application context; later calls reuse that instance.
        this(Suppliers.memoize(new Supplier<TokenManagement>() {
            @Override
            public TokenManagement get() {
                AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
                return new TokenManagement(context.getApplicationContext());
            }
        }), context);
    }

    @VisibleForTesting
    BearerTokenFetcher(@Nonnull final Supplier<TokenManagement> tokenManagement,
                       @Nonnull final Context context) {
        mTokenManagement = Preconditions.checkNotNull(tokenManagement, "tokenManagement");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * Builds the failure reason. With no bundle it is "MAPError-MissingDetails"; otherwise it is
     * "MAPError-<registration error>-Recoverable" or "...-NonRecoverable", depending on whether
     * the bundle carries a nested recovery context.
     */
    @Nonnull
    private String errorCodeFromBundle(@Nullable final Bundle errorBundle) {
        return errorBundle == null
                ? ReasonCodes.MAP_ERROR + '-' + ReasonCodes.MISSING_DETAILS
                : String.format("%s-%s-%s",
                        ReasonCodes.MAP_ERROR,
                        MAPAccountManager.RegistrationError.fromValue(
                                errorBundle.getInt(
                                        "com.amazon.dcp.sso.ErrorCode"), null),
                                recoveryContextFromBundle(errorBundle) == null
                                        ? ReasonCodes.NON_RECOVERABLE
                                        : ReasonCodes.RECOVERABLE);
    }

    @Nullable
    private Bundle recoveryContextFromBundle(@Nullable final Bundle errorBundle) {
        return errorBundle == null ? null : errorBundle.getBundle(KEY_ACCOUNT_RECOVER_CONTEXT_BUNDLE);
    }

    /**
     * Gets a new token synchronously from MAP.
     * Failures are not thrown but returned as a {@link BearerToken} holding the failure reason.
     */
    @Nonnull
    BearerToken getNewTokenFromMap(@Nonnull final TokenKey tokenKey,
                                   final long tokenTtlMs,
                                   final boolean isTokenRejected) {
        Preconditions.checkNotNull(tokenKey, "tokenKey");

        final String accountDirectedId = tokenKey.getAccountDirectedId();

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:GetNewTokenFromMap", getClass().getSimpleName());

        if (isTokenRejected) {
            // The current token has been rejected by the service,
            // so MAP is asked below to force refresh it.
            DLog.logf("BearerTokenFetcher: Force refreshing oauth token.");
        }

        // construct the key for MAP's getValue call.
        final String key = TokenKeys.getAccessTokenKeyForPackage(mContext.getPackageName());
        try {
            final long startTime = SystemClock.elapsedRealtime();
            // Simulated modes return before the MAP request is built, so no real token is fetched;
            // OFF falls through to the real request.
            switch (mSimulatedFailureMode) {
                case OFF:
                    break;

                case FAIL:
                    return new BearerToken(tokenKey, "QASimulatedFailure", null);

                case RECOVERY:
                    // Mimics a recoverable failure by giving the token a non-null recovery context
                    // that carries the account id.
                    final Bundle recoveryContext = new Bundle();
                    recoveryContext.putString("com.amazon.dcp.sso.property.account.acctId", accountDirectedId);
                    return new BearerToken(tokenKey, "QASimulatedFailure", recoveryContext);
            }

            // Request the access token
            final Bundle tokenBundle = new Bundle();
            // Passes the requested TTL to MAP; BearerTokenCache passes MINIMUM_OAUTH_TTL_MS, which
            // is 15 minutes.
            tokenBundle.putLong("com.amazon.identity.auth.device.api.TokenKeys.Options.OAuthAccessTokenTTLInMilliSec", tokenTtlMs);
            // Force refresh is requested only when the caller reports the previous token as
            // rejected.
            tokenBundle.putBoolean("com.amazon.identity.auth.device.api.TokenKeys.Options.ForceRefreshOAuthToken", isTokenRejected);

            final String accessToken = mTokenManagement.get()
                    .getValue(accountDirectedId, key, tokenBundle, FETCH_TOKEN_TIMEOUT_MS);

            // MAP is not supposed to return null access token.
            // However to be defensive, we handle the case of null access token as a failure case.
            if (null != accessToken) {
                // Expiry counts from before the call, so time spent waiting on MAP shortens the
                // recorded lifetime: a startTime of 50,000 and a 900,000 ms TTL give an expiry of
                // 950,000 on the elapsedRealtime clock.
                return new BearerToken(tokenKey, accessToken, startTime + tokenTtlMs);
            }

            // Fetching new token from MAP failed
            final String errorMessage = "BearerTokenFetcher: retrieval failed with no explanation";
            DLog.errorf(errorMessage);

            // A null token with no exception is still returned as a failure, with no recovery
            // context.
            return new BearerToken(tokenKey, ReasonCodes.MISSING_TOKEN, null);
        } catch (final MAPCallbackErrorException ex) { // MAP threw an exception instead
            final String errorMessage = "BearerTokenFetcher: retrieval failed with MAP error";
            DLog.exceptionf(ex, errorMessage);

            // The error bundle supplies both the reason code and the recovery context, so a
            // recoverable MAP error yields a token whose getRecoveryContext is non-null.
            final Bundle errorBundle = ex.getErrorBundle();
            return new BearerToken(tokenKey, errorCodeFromBundle(errorBundle), recoveryContextFromBundle(errorBundle));
        } catch (ExecutionException | InterruptedException | TimeoutException ex) {
            final String errorMessage = "BearerTokenFetcher: retrieval failed with generic error";
            DLog.exceptionf(ex, errorMessage);

            // The reason is just the exception class name, such as "TimeoutException" or
            // "InterruptedException".
            return new BearerToken(tokenKey, ex.getClass().getSimpleName(), null);
        } finally {
            // Runs on every return path, including the simulated-failure returns.
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Rejects null so that the switch in getNewTokenFromMap always has a mode.
     */
    void setSimulatedFailureMode(@Nonnull QASimulatedFailureMode failureMode) {
        mSimulatedFailureMode = Preconditions.checkNotNull(failureMode, "QASimulatedFailureMode");
    }

    /**
     * Pieces joined into failure reasons; BearerTokenCache embeds the reason in its failure metric
     * name.
     */
    @VisibleForTesting
    static class ReasonCodes {
        public static final String MAP_ERROR = "MAPError";          // MAP reported an error
        public static final String MISSING_DETAILS = "MissingDetails"; // The error details are missing
        public static final String MISSING_TOKEN = "MissingTokenWithoutError"; // No error but also no token.

        // For errors...
        public static final String RECOVERABLE = "Recoverable";
        public static final String NON_RECOVERABLE = "NonRecoverable";
    }
}
