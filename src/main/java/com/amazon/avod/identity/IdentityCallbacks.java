package com.amazon.avod.identity;

import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPAccountManager.RegistrationError;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Callbacks used for the {@link Identity} API.
 */
public class IdentityCallbacks {

    /**
     * The key (used in a bundle) which maps to the name of the metric which describes this
     * callback.
     */
    @VisibleForTesting
    static final String KEY_METRIC_NAME = "com.amazon.avod.identity.MetricName";

    private IdentityCallbacks() { }

    /**
     * Precedence is SSL code, then a recognised RegistrationError, then the raw error code. For
     * example, error code 7 with no matching RegistrationError and no SSL code gives
     * "Map-ErrorCode-7".
     */
    @Nonnull
    private static String calculateErrorMetricName(@Nullable final Integer errorCode,
            @Nullable final RegistrationError mapError, @Nullable final Integer sslErrorCode) {
        // The SSL code is checked first, so a WebView SSL failure is reported under its own name
        // even when the bundle also carries an error code.
        if (sslErrorCode != null) {
            return "Map-SslErrorCode-" + sslErrorCode;
        }

        if (mapError != null) {
            return mapError.name();
        }

        if (errorCode != null) {
            return "Map-ErrorCode-" + errorCode;
        }

        // Reached only when the bundle held none of the three values.
        return "Map-UnknownError";
    }

    /**
     * Create a new {@link ErrorResult} based on an error metric name. This is meant for cases where
     * {@link AuthenticatedCallback#onError(ErrorResult)} is called without a bundle.
     */
    @Nonnull
    public static ErrorResult createErrorResult(@Nonnull final String metricName) {
        // The synthetic bundle still carries KEY_METRIC_NAME, so callers of getBundle() find the
        // metric name just as they would on a parsed result.
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_METRIC_NAME, metricName);

        return new ErrorResult(metricName, /*mapError=*/null, /*sslError=*/null,
                /*errorMessage=*/null, bundle);
    }

    /**
     * Creates a synthetic {@link AuthenticatedSuccessResult} whose bundle holds only the directed id
     * and the metric name.
     */
    @Nonnull
    public static AuthenticatedSuccessResult createSuccessResult(
            @Nonnull final String directedId, @Nonnull final String metricName) {
        final Bundle bundle = new Bundle();
        // This is the key tryParseBundleAsSuccess reads the directed id from, so this bundle
        // parses back to a result with the same id and metric name.
        bundle.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
        bundle.putString(KEY_METRIC_NAME, metricName);

        return new AuthenticatedSuccessResult(directedId, metricName, bundle);
    }

    @Nullable
    private static Integer getIntegerOrNull(@Nonnull final Bundle bundle, @Nonnull final String key) {
        // The containsKey check is needed because Bundle.getInt returns 0 for a missing key, which
        // would be indistinguishable from a real code of 0.
        return bundle.containsKey(key) ? bundle.getInt(key) : null;
    }

    /**
     * Only the ErrorCode key is consulted. A bundle without that key is never treated as an
     * already-exists result.
     */
    private static boolean isAccountAlreadyExistsResult(@Nonnull final Bundle bundle) {
        return bundle.containsKey("com.amazon.dcp.sso.ErrorCode")
            && (bundle.getInt("com.amazon.dcp.sso.ErrorCode")
                    == RegistrationError.ACCOUNT_ALREADY_EXISTS.value());

    }

    /**
     * Both conditions must hold: REGISTER_FAILED under the ErrorCode key and the literal 4 under
     * "errorCode". A missing "errorCode" reads as 0, so the bundle is not a cancellation.
     */
    private static boolean isCancellationResult(@Nonnull final Bundle bundle) {
        return bundle.containsKey("com.amazon.dcp.sso.ErrorCode")
            && (bundle.getInt("com.amazon.dcp.sso.ErrorCode")
                    == RegistrationError.REGISTER_FAILED.value())
            && (bundle.getInt("errorCode") == 4);
    }

    /**
     * Parses a {@link Bundle} returned by a callback from the {@link MAPAccountManager} into an
     * {@link ErrorResult}.
     * @param bundle The {@link Bundle} that represents the callback result.
     * @return A non-null instance of the result.
     */
    @Nonnull
    public static ErrorResult parseBundleAsError(@Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle");

        final Integer errorCode = getIntegerOrNull(bundle, "com.amazon.dcp.sso.ErrorCode");
        // The null fallback means mapError stays null when the code matches no RegistrationError,
        // even though errorCode is set.
        final RegistrationError mapError = errorCode == null
                ? null : RegistrationError.fromValue(errorCode, null);
        final String errorMessage = bundle.getString("com.amazon.dcp.sso.ErrorMessage");
        final Integer sslErrorCode
                = getIntegerOrNull(bundle, "com.amazon.identity.WebViewSSLErrorCode");

        // A metric name already in the bundle wins, so parsing the same bundle twice keeps the
        // first name. Otherwise the computed name is written back into the caller's bundle, which
        // keeps getBundle() carrying a metric key.
        String metricName = bundle.getString(KEY_METRIC_NAME);
        if (metricName == null) {
            metricName = calculateErrorMetricName(errorCode, mapError, sslErrorCode);
            bundle.putString(KEY_METRIC_NAME, metricName);
        }

        return new ErrorResult(metricName, mapError, sslErrorCode, errorMessage, bundle);
    }

    /**
     * Parses a {@link Bundle} returned by a callback from the {@link MAPAccountManager} into an
     * {@link AuthenticatedSuccessResult}.
     * @param bundle The {@link Bundle} that represents the callback result.
     * @return A non-null instance of the result.
     */
    @Nonnull
    public static AuthenticatedSuccessResult parseBundleAsSuccess(@Nonnull final Bundle bundle) {
        final AuthenticatedSuccessResult result = tryParseBundleAsSuccess(bundle);
        // Throws IllegalArgumentException when the bundle has no account id. Use
        // tryParseBundleAsSuccess to get null instead.
        Preconditions.checkArgument(result != null, "Couldn't parse bundle into success result");
        return result;
    }

    @Nullable
    private static AuthenticatedSuccessResult tryParseBundleAsSuccess(@Nonnull final Bundle bundle) {
        Preconditions.checkNotNull(bundle, "bundle");
        // The account id is the one required field. Without it no success result can be built.
        final String directedId = bundle.getString("com.amazon.dcp.sso.property.account.acctId");
        if (directedId == null) {
            return null;
        }

        String metricName = bundle.getString(KEY_METRIC_NAME);
        if (metricName == null) {
            // An ACCOUNT_ALREADY_EXISTS code together with an account id still yields a success,
            // under its own metric name.
            if (isAccountAlreadyExistsResult(bundle)) {
                metricName = "AccountAlreadyExists";
            } else {
                metricName = "Success";
            }
            bundle.putString(KEY_METRIC_NAME, metricName);
        }

        return new AuthenticatedSuccessResult(directedId, metricName, bundle);
    }

    /**
     * Wraps a {@link UnauthenticatedCallback} such that it can be used in a {@link MAPAccountManager} call.
     * @param callback The input {@link UnauthenticatedCallback} callback.
     * @return Returns the newly wrapped callback (possibly <code>null</code>).
     */
    @Nullable
    static Callback wrapDeregisterCallback(@Nullable final UnauthenticatedCallback callback) {
        // A null callback maps to a null MAP callback rather than a no-op wrapper.
        if (callback == null) {
            return null;
        }

        return new Callback() {
            @Override
            public void onError(final Bundle bundle) {
                callback.onError(parseBundleAsError(bundle));
            }

            @Override
            public void onSuccess(final Bundle bundle) {
                // The success bundle is ignored; deregistration reports no data.
                callback.onSuccess();
            }
        };
    }

    /**
     * Wraps an {@link LinkCodeCallback} such that it can be used in a {@link MAPAccountManager} call.
     * @param linkCodeCallback The input {@link LinkCodeCallback} callback.
     * @return Returns the newly wrapped callback.
     */
    @Nonnull
    static Callback wrapLinkCodeCallback(@Nonnull final LinkCodeCallback linkCodeCallback) {
        Preconditions.checkNotNull(linkCodeCallback, "linkCodeCallback");

        return new Callback() {

            @Override
            public void onError(final Bundle bundle) {
                // A missing error code reads as 0 and a missing message as null.
                final LinkCodeError error = new LinkCodeError(
                    bundle.getInt("com.amazon.dcp.sso.ErrorCode"),
                    bundle.getString("com.amazon.dcp.sso.ErrorMessage")
                );

                linkCodeCallback.onError(error);
            }

            @Override
            public void onSuccess(final Bundle bundle) {
                // A missing link code is null and a missing expiry reads as 0.
                final LinkCodeResult result = new LinkCodeResult(
                    bundle.getString("pre_authorized_link_code"),
                    bundle.getLong("link_code_expiry")
                );

                linkCodeCallback.onSuccess(result);
            }
        };
    }

    /**
     * Wraps an {@link AuthenticatedCallback} for reentering credentials in a {@link Bundle}.
     * @param directedId The directed id of the user who is reentering credentials.
     * @param callback The input {@link AuthenticatedCallback} callback.
     * @return Returns the newly wrapped callback (possibly <code>null</code>).
     */
    @Nullable
    static Callback wrapReenterCredentialsCallback(@Nonnull final String directedId,
            @Nullable final AuthenticatedCallback callback) {
        // The directed id is checked before the null-callback return, so a null id fails even when
        // no callback is given.
        Preconditions.checkNotNull(directedId, "directedId");
        if (callback == null) {
            return null;
        }

        return new Callback() {
            @Override
            public void onSuccess(final Bundle bundle) {
                // If we don't set the directed id in the bundle for re-entry credentials, then
                // IdentityCallbacks.parseBundleAsSuccess will throw an exception if the map
                // account manager fails to set the account id in its post-success callback.
                if (null == bundle.getString("com.amazon.dcp.sso.property.account.acctId")) {
                    bundle.putString("com.amazon.dcp.sso.property.account.acctId", directedId);
                }

                callback.onSuccess(parseBundleAsSuccess(bundle));
            }

            @Override
            public void onError(final Bundle bundle) {
                // Cancellation is tested first so a user cancel reaches onCancel rather than being
                // parsed as an error.
                if (isCancellationResult(bundle)) {
                    callback.onCancel();
                } else {
                    callback.onError(parseBundleAsError(bundle));
                }
            }
        };
    }

    /**
     * Wraps an {@link AuthenticatedCallback} such that it can be used in a {@link MAPAccountManager} call,
     * this accounts for the lack of an account id returned from the MAM in a success callback.
     * @param callback The input {@link AuthenticatedCallback} callback.
     * @return Returns the newly wrapped callback (possibly <code>null</code>).
     */
    @Nullable
    static Callback wrapRegisterCallback(@Nullable final AuthenticatedCallback callback) {
        if (callback == null) {
            return null;
        }

        return new Callback() {
            private void processSuccessCallback(@Nonnull final Bundle bundle) {
                // A success bundle without an account id becomes an error named
                // "MissingDirectedId" instead of the exception parseBundleAsSuccess would throw.
                final AuthenticatedSuccessResult result = tryParseBundleAsSuccess(bundle);
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(createErrorResult("MissingDirectedId"));
                }
            }

            @Override
            public void onError(final Bundle bundle) {
                if (isCancellationResult(bundle)) {
                    callback.onCancel();
                } else if (isAccountAlreadyExistsResult(bundle)) {
                    // ACCOUNT_ALREADY_EXISTS arrives through onError but is routed to the success
                    // path. It is tested after cancellation, so a cancel always wins.
                    processSuccessCallback(bundle);
                } else {
                    callback.onError(parseBundleAsError(bundle));
                }
            }

            @Override
            public void onSuccess(final Bundle bundle) {
                processSuccessCallback(bundle);
            }
        };
    }

    /**
     * Callback for authentication requests.
     */
    public interface AuthenticatedCallback {
        /**
         * Called when user canceled the authentication flow (only applicable for callbacks based on
         * interactive APIs.)
         */
        void onCancel();

        /**
         * Called when the authentication flow failed with an error.
         * @param error The error result.
         */
        void onError(@Nonnull ErrorResult error);

        /**
         * Called when the authentication flow was successful.
         * @param result The successful result.
         */
        void onSuccess(@Nonnull AuthenticatedSuccessResult result);
    }

    /**
     * The success result of an authentication.
     */
    public static class AuthenticatedSuccessResult {
        private final String mDirectedId;
        private final String mMetricName;
        private final Bundle mBundle;

        /** package */ AuthenticatedSuccessResult(@Nonnull final String directedId,
                @Nonnull final String metricName, @Nonnull final Bundle bundle) {
            // All three fields are required. A null argument throws NullPointerException at
            // construction.
            this.mDirectedId = Preconditions.checkNotNull(directedId, "directedId");
            this.mMetricName = Preconditions.checkNotNull(metricName, "metricName");
            this.mBundle = Preconditions.checkNotNull(bundle, "bundle");
        }

        /**
         * @return The {@link Bundle} which represents this result. (The bundle is guaranteed to have
         * one of our metric keys set.)
         */
        @Nonnull
        public Bundle getBundle() {
            return mBundle;
        }

        /**
         * Returns the user's directed id.
         */
        @Nonnull
        public String getDirectedId() {
            return mDirectedId;
        }

        /**
         * Returns the name of the metric which describes this result.
         */
        @Nonnull
        public String getMetricName() {
            return mMetricName;
        }

        @Override
        public String toString() {
            // The directed id is masked and the bundle is left out, so logging this result does
            // not print them in full.
            return MoreObjects.toStringHelper(this.getClass())
                .add("directedId", DLog.maskString(mDirectedId))
                .add("metricName", mMetricName)
                .toString();
        }
    }

    /**
     * The error result of an authentication.
     */
    public static class ErrorResult {
        private final String mMetricName;
        private final Optional<RegistrationError> mMapError;
        private final Optional<Integer> mSslError;
        private final Optional<String> mErrorMessage;
        private final Bundle mBundle;

        /** package */ ErrorResult(@Nonnull final String metricName,
                @Nullable final RegistrationError mapError,
                @Nullable final Integer sslError, @Nullable final String errorMessage,
                @Nonnull final Bundle bundle) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
            // Null inputs become Optional.absent(), so the Optional getters never return null.
            mMapError = Optional.fromNullable(mapError);
            mSslError = Optional.fromNullable(sslError);
            mErrorMessage = Optional.fromNullable(errorMessage);
            mBundle = Preconditions.checkNotNull(bundle, "bundle");
        }

        /**
         * @return The {@link Bundle} which represents this result. (The bundle is guaranteed to have
         * one of our metric keys set.)
         *
         * Be careful with this bundle, it may contain PII and other sensitive data. Consider using
         * the provided accessors instead.
         */
        @Nonnull
        public Bundle getBundle() {
            return mBundle;
        }

        /**
         * @return Returns the {@link RegistrationError} if one was detected. Otherwise
         * {@link Optional#absent()}.
         */
        @Nonnull
        public Optional<RegistrationError> getMapError() {
            return mMapError;
        }

        /**
         * @return Returns the name of the metric which describes this result.
         */
        @Nonnull
        public String getMetricName() {
            return mMetricName;
        }

        /**
         * @return Returns the SSL error which was detected. Otherwise {@link Optional#absent()}.
         */
        @Nullable
        public Optional<Integer> getSslError() {
            return mSslError;
        }

        @Override
        public String toString() {
            // The bundle is left out of toString; only the parsed fields are printed.
            return MoreObjects.toStringHelper(this.getClass())
                .add("metricName", mMetricName)
                .add("mapError", mMapError)
                .add("sslError", mSslError)
                .add("errorMessage", mErrorMessage)
                .toString();
        }
    }

    /**
     * Callback interface for link code requests.
     */
    public interface LinkCodeCallback {
        /**
         * Called when the link code flow failed with an error.
         * @param error The error result.
         */
        void onError(@Nonnull LinkCodeError error);

        /**
         * Called when the link code flow was successful.
         * @param result The successful result.
         */
        void onSuccess(@Nonnull LinkCodeResult result);
    }

    /**
     * Contains all error data associated with a failed link code request.
     */
    public static class LinkCodeError {
        /** The error code for this failure. */
        private final int mErrorCode;

        /** The message for this failure. */
        private final String mMessage;

        /**
         * Constructs a new instance.
         * @param errorCode The error code associated with this failure.
         * @param message The error message for this failure.
         */
        public LinkCodeError(final int errorCode, @Nullable final String message) {
            this.mErrorCode = errorCode;
            this.mMessage = message;
        }

        /** @return The error code associated with this failure. */
        public int getErrorCode() {
            return mErrorCode;
        }

        /** @return The error message associated with this failure. */
        @Nullable
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Contains all data relating to a Link Code request.
     */
    public static class LinkCodeResult {
        /** The link code value. */
        private final String mPreAuthorizedLinkCode;

        /** The link code expiry value. */
        private final long mTimeToLiveMs;

        /**
         * Constructs a new instance.
         * @param preAuthorizedLinkCode The pre-authorized link code.
         * @param timeToLiveMs The expiry value of {@code preAuthorizedLinkCode}.
         */
        public LinkCodeResult(@Nullable final String preAuthorizedLinkCode, final long timeToLiveMs) {
            this.mPreAuthorizedLinkCode = preAuthorizedLinkCode;
            this.mTimeToLiveMs = timeToLiveMs;
        }

        /**
         * @return The pre-authorized link code value.
         */
        @Nullable
        public String getPreAuthorizedLinkCode() {
            return mPreAuthorizedLinkCode;
        }

        /**
         * @return The TTL for the link code.
         */
        public long getTimeToLiveMs() {
            return mTimeToLiveMs;
        }
    }

    /**
     * Callback for unauthenticated requests.
     */
    public interface UnauthenticatedCallback {
        /**
         * Called when the operation failed with an error.
         * @param error The error result.
         */
        void onError(@Nonnull ErrorResult error);

        /**
         * Called when the operation was successful.
         */
        void onSuccess();
    }
}
