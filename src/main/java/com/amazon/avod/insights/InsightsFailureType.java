/*
 * Maps Insights HTTP failure codes to failure kinds, each with a retry flag and its own nested
 * exception class built by newException. Lookups run both ways: fromResponseCode goes from a
 * status code and fromThrowable from an exception's exact class, and both fall back to
 * UnknownInsightsResponse when nothing matches. getRetryableExceptions collects the exception
 * classes of the retryable kinds. Every exception carries its kind, response code and retry flag
 * through the shared InsightsException base.
 */
package com.amazon.avod.insights;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.net.HttpURLConnection;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a known failure type of the Insights response.
 */
enum InsightsFailureType {
    /**
     * Each constant pairs getExceptionClass with the class that newException builds; apart from
     * UnknownInsightsResponse, the responseCode argument is ignored and the constant's own code is
     * used.
     */
    BadRequest(400, false) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return BadRequestException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new BadRequestException(message, this);
        }

        class BadRequestException extends InsightsException {
            BadRequestException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    /**
     * Retryable, so RequestTimeoutException appears in getRetryableExceptions.
     */
    RequestTimeout(408, true) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return RequestTimeoutException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new RequestTimeoutException(message, this);
        }

        class RequestTimeoutException extends InsightsException {
            RequestTimeoutException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    /**
     * The second of the two retryable kinds, alongside RequestTimeout.
     */
    ReportEventFailure(500, true) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return ReportEventFailureException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new ReportEventFailureException(message, this);
        }

        class ReportEventFailureException extends InsightsException {
            ReportEventFailureException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    UnknownClient(501, false) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnknownClientException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UnknownClientException(message, this);
        }

        class UnknownClientException extends InsightsException {
            UnknownClientException(@Nullable final String message,
                                   @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    UploadPayloadTooLarge(413, false) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UploadPayloadTooLargeException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UploadPayloadTooLargeException(message, this);
        }

        class UploadPayloadTooLargeException extends InsightsException {
            UploadPayloadTooLargeException(@Nullable final String message,
                                           @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    UnauthorizedRequest(403, false) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnauthorizedRequestException.class;
        }

        @Nonnull
        @Override
        public InsightsException newException(@Nullable final String message, final int responseCode) {
            return new UnauthorizedRequestException(message, this);
        }

        class UnauthorizedRequestException extends InsightsException {
            UnauthorizedRequestException(@Nullable final String message,
                                         @Nonnull final InsightsFailureType exceptionType) {
                super(message, exceptionType);
            }
        }
    },
    /**
     * Catch-all kind whose newException records the real response code passed in instead of its
     * own -1. For example, fromResponseCode(502) finds no match and returns this kind, and
     * newException(msg, 502) then builds an exception with code 502 and canRetry false.
     */
    UnknownInsightsResponse(-1, false) {
        @Nonnull
        @Override
        public Class<? extends InsightsException> getExceptionClass() {
            return UnknownInsightsException.class;
        }

        @Nonnull
        @Override
        public UnknownInsightsException newException(@Nullable final String message, final int responseCode) {
            return new UnknownInsightsException(message, this, responseCode, this.canRetry());
        }

        class UnknownInsightsException extends InsightsException {
            UnknownInsightsException(@Nullable final String message,
                                     @Nonnull final InsightsFailureType exceptionType,
                                     @Nonnegative final int responseCode,
                                     final boolean canRetry) {
                super(message, exceptionType, responseCode, canRetry);
            }
        }
    };

    /**
     * Must be the exact runtime class that newException creates, because fromThrowable compares
     * classes with ==.
     */
    abstract public @Nonnull Class<? extends InsightsException> getExceptionClass();

    abstract public @Nonnull InsightsException newException(@Nullable final String message, final int responseCode);

    private final int mResponseCode;
    private final boolean mCanRetry;

    InsightsFailureType(final int responseCode, final boolean canRetry) {
        mResponseCode = responseCode;
        mCanRetry = canRetry;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public boolean canRetry() {
        return mCanRetry;
    }

    /**
     * Scans the constants in declaration order; 408 gives RequestTimeout, and 404 matches none and
     * gives UnknownInsightsResponse. A 200 throws IllegalArgumentException.
     */
    static public @Nonnull InsightsFailureType fromResponseCode(final int responseCode) {
        Preconditions.checkArgument(responseCode != HttpURLConnection.HTTP_OK, "Cannot get an exception type for success response.");

        for (final InsightsFailureType currentType : InsightsFailureType.values()) {
            if (currentType.getResponseCode() == responseCode) {
                return currentType;
            }
        }

        return UnknownInsightsResponse;
    }

    /**
     * Matching is by exact class, so a subclass of a kind's exception, or any other Throwable,
     * falls through to UnknownInsightsResponse.
     */
    static public @Nonnull InsightsFailureType fromThrowable(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");

        for (final InsightsFailureType currentType : InsightsFailureType.values()) {
            DLog.errorf("reifed: InsightsFailureType comparing %s vs %s", currentType.getExceptionClass(), throwable.getClass());
            if (currentType.getExceptionClass() == throwable.getClass()) {
                return currentType;
            }
        }

        return UnknownInsightsResponse;
    }

    /**
     * Builds a new immutable set on each call; with the current constants it holds only
     * RequestTimeoutException and ReportEventFailureException.
     */
    public static Set<Class<? extends Exception>> getRetryableExceptions() {
        final ImmutableSet.Builder<Class<? extends Exception>> retryableExceptions = ImmutableSet.builder();
        for (InsightsFailureType currentFailureType : InsightsFailureType.values()) {
            if (currentFailureType.canRetry()) {
                retryableExceptions.add(currentFailureType.getExceptionClass());
            }
        }
        return retryableExceptions.build();
    }
    /**
     * Base of every per-kind exception; it stores the kind, response code and retry flag given at
     * construction.
     */
    public abstract static class InsightsException extends Exception {
        private final InsightsFailureType mExceptionType;
        private final int mResponseCode;
        private final boolean mCanRetry;

        /**
         * Takes the code and retry flag from the kind, so known kinds always report their fixed
         * status code.
         */
        InsightsException(@Nullable final String message, @Nonnull final InsightsFailureType exceptionType) {
            this(message, Preconditions.checkNotNull(exceptionType, "exceptionType"),
                    exceptionType.getResponseCode(), exceptionType.canRetry());
        }

        /**
         * checkNonNegative rejects a negative responseCode.
         */
        InsightsException(@Nullable final String message,
                          @Nonnull final InsightsFailureType exceptionType,
                          @Nonnegative final int responseCode,
                          final boolean canRetry) {
            super(message);
            mExceptionType = Preconditions.checkNotNull(exceptionType, "exceptionType");
            mResponseCode = Preconditions2.checkNonNegative(responseCode, "responseCode");
            mCanRetry = canRetry;
        }
    }
}
