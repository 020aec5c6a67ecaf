/*
 * Holds optional details about a failed Borg request: error id, message, request id, per-source
 * failure map and exception class. The details are filled either from a thrown exception or from a
 * JSON error body. Every field is an Optional, so callers check presence instead of null.
 */
package com.amazon.avod.core;

import com.amazon.avod.http.BorgHttpStatusCodeException;
import com.amazon.avod.mobileservice.AssimilatorObjectMapper;
import com.amazon.avod.mobileservice.TransformResponseMetadata;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple object for representing information from Borg about a failed
 * request.
 */
public class BorgFailureDetails {
    /**
     * Shared instance with every field absent, returned when a body is missing, unreadable or has
     * no metadata.
     */
    @Nonnull
    public static final BorgFailureDetails EMPTY = new BorgFailureDetails(null, null, null, null, null);
    @Nonnull
    private static final AssimilatorObjectMapper sObjectMapper = new AssimilatorObjectMapper();
    @Nonnull
    private final Optional<String> mErrorId;
    @Nonnull
    private final Optional<String> mErrorMessage;
    @Nonnull
    private final Optional<String> mRequestId;
    @Nonnull
    private final Optional<Map<String, String>> mAtomSourceFailures;
    @Nonnull
    private final Optional<Class<? extends Throwable>> mExceptionClass;

    private BorgFailureDetails(@Nullable final String errorId,
                                @Nullable final String errorMessage,
                                @Nullable final String requestId,
                                @Nullable final Map<String, String> atomSourceFailures,
                                @Nullable final Class<? extends Throwable> exceptionClass) {
        mErrorId = Optional.fromNullable(errorId);
        mErrorMessage = Optional.fromNullable(errorMessage);
        mRequestId = Optional.fromNullable(requestId);
        mAtomSourceFailures = Optional.fromNullable(atomSourceFailures);
        mExceptionClass = Optional.fromNullable(exceptionClass);
    }

    @Nonnull
    public static BorgFailureDetails forException(@Nonnull final Throwable exception) {
        Preconditions.checkNotNull(exception, "exception");
        // Only the message and exception class are known for a local exception, so the error id,
        // request id and failure map stay absent.
        return new BorgFailureDetails(null, exception.getMessage(), null, null, exception.getClass());
    }

    @Nonnull
    static BorgFailureDetails fromBody(@Nullable final byte[] body) {
        final TransformResponseMetadata metadata;
        try {
            // A null body skips parsing and leads to EMPTY below, the same result as an
            // IOException from non-JSON content.
            metadata = (body == null) ? null : sObjectMapper.readErrorValue(body).metadata;
        } catch (IOException e) {
            // Content wasn't JSON. tolerate this.
            return EMPTY;
        }
        if (metadata == null) {
            return EMPTY;
        }

        // Metadata fields that are null become absent, and the exception class is set to
        // BorgHttpStatusCodeException for body-derived details.
        return new BorgFailureDetails(metadata.errorId, metadata.message,
                metadata.requestId, metadata.atomSourceFailures, BorgHttpStatusCodeException.class);
    }

    @Nonnull
    public Optional<Map<String, String>> getAtomSourceFailureMap() {
        return mAtomSourceFailures;
    }

    @Nonnull
    public Optional<String> getAtomSourceFailures() {
        // Returns the map's toString form, such as {key=value} for a single entry.
        return mAtomSourceFailures.isPresent() ?
                Optional.of(mAtomSourceFailures.get().toString()) : Optional.<String>absent();
    }

    @Nonnull
    public Optional<String> getErrorId() {
        return mErrorId;
    }

    @Nonnull
    public Optional<String> getErrorMessage() {
        return mErrorMessage;
    }

    @Nonnull
    public Optional<String> getExceptionClassName() {
        // Uses getName, so the result is the fully qualified class name.
        return mExceptionClass.isPresent() ? Optional.of(mExceptionClass.get().getName()) : Optional.<String>absent();
    }

    @Nonnull
    public Optional<String> getRequestId() {
        return mRequestId;
    }
}
