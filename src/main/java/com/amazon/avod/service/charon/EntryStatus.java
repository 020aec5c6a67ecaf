package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.ErrorCodeType;
import com.amazon.av.clientdownloadservice.ResponseStatusType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The status of each entry in the response (part of response body, not server status code)
 */
public class EntryStatus {
    /**
     * An enumeration that represents possible client-side errors
     */
    public enum ClientErrorCode implements MetricParameter {
        STATUS_MISSING,
        REASON_MISSING;

        @Nonnull
        @Override
        public String toReportableString() {
            return name();
        }
    }

    /**
     * Invariant enforced by the constructor: a success has no error codes. A failure has exactly
     * one, either server or client.
     */
    private final boolean mIsSuccess;

    @Nonnull
    private final Optional<ErrorCodeType> mServerErrorCode;
    @Nonnull
    private final Optional<ClientErrorCode> mClientErrorCode;

    /**
     * Creates an EntryStatus.
     *
     * @param isSuccess         Whether the response status implies a successful action
     * @param serverErrorCode   If given, represents an error code that corresponds one to one to a Charon error reason (found in the server response)
     * @param clientErrorCode   If given, represents an error code that was synthesized on the client side (when the server response was inconsistent)
     */
    private EntryStatus(final boolean isSuccess,
                        @Nonnull final Optional<ErrorCodeType> serverErrorCode,
                        @Nonnull final Optional<ClientErrorCode> clientErrorCode) {
        mIsSuccess = isSuccess;
        mServerErrorCode = Preconditions.checkNotNull(serverErrorCode, "serverErrorCode");
        mClientErrorCode = Preconditions.checkNotNull(clientErrorCode, "clientErrorCode");

        if (mIsSuccess) {
            Preconditions.checkArgument(!mServerErrorCode.isPresent(), "Server-side error code present in a successful response");
            Preconditions.checkArgument(!mClientErrorCode.isPresent(), "Client-side error code present in a successful response");
        } else {
            // Having both codes, or neither, on a failure throws IllegalArgumentException.
            Preconditions.checkArgument(
                mServerErrorCode.isPresent() != mClientErrorCode.isPresent(),
                "Exactly one of the error codes should be present in a failed response");
        }
    }

    /**
     * Creates an EntryStatus for a given Charon response.
     */
    @Nonnull
    static EntryStatus entryStatusForResponse(@Nonnull final Optional<ResponseStatusType> responseStatus, @Nonnull final Optional<ErrorCodeType> errorCode) {
        // A missing status is checked first, so any errorCode the server sent is ignored in that
        // case.
        if (!responseStatus.isPresent()) {
            return entryStatusWithClientErrorCode(ClientErrorCode.STATUS_MISSING);
        }

        if (ResponseStatusType.SUCCESS.equals(responseStatus.get())) {
            return entryStatusForSuccess();
        } else {
            // Any status other than SUCCESS is treated as a failure, including values added to the
            // enum later.
            Preconditions2.checkStateWeakly(
                ResponseStatusType.FAILURE.equals(responseStatus.get()),
                "ResponseStatusType enum contains an unexpected new value: %s", responseStatus.get());
            // A failure without an error code from the server is recorded as the client-side
            // REASON_MISSING.
            return (errorCode.isPresent()) ? entryStatusWithServerErrorCode(errorCode) : entryStatusWithClientErrorCode(ClientErrorCode.REASON_MISSING);
        }
    }

    @Nonnull
    private static EntryStatus entryStatusForSuccess() {
        return new EntryStatus(true, Optional.<ErrorCodeType>absent(), Optional.<ClientErrorCode>absent());
    }

    @Nonnull
    private static EntryStatus entryStatusWithClientErrorCode(@Nonnull final ClientErrorCode code) {
        return new EntryStatus(false, Optional.<ErrorCodeType>absent(), Optional.of(code));
    }

    @Nonnull
    private static EntryStatus entryStatusWithServerErrorCode(@Nonnull final Optional<ErrorCodeType> code) {
        return new EntryStatus(false, code, Optional.<ClientErrorCode>absent());
    }

    @Nonnull
    public Optional<ClientErrorCode> getClientErrorCode() {
        return mClientErrorCode;
    }

    @Nonnull
    public Optional<ErrorCodeType> getServerErrorCode() {
        return mServerErrorCode;
    }

    public boolean isSuccess() {
        return mIsSuccess;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("isSuccess", mIsSuccess)
            .add("serverError", mServerErrorCode.orNull())
            .add("clientError", mClientErrorCode.orNull())
            .toString();
    }
}
