/*
 * Maps server-side ErrorActionHandler values onto business-level action types, each recording
 * whether the failure affects the whole account. During class initialization the lookup table is
 * passed through Preconditions2.checkFullKeyMapping against ErrorActionHandler. fromWireType falls
 * back to MESSAGE for null or unmapped input.
 */
package com.amazon.avod.purchase;

import com.amazon.atv.purchase.activity.ErrorActionHandler;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration of different action types available in a server error message,
 * mapped from the wire-level {@link ErrorActionHandler}.
 */
public enum ErrorActionType {
    /**
     * Only MESSAGE is not account-wide; each payment-instrument action counts as an account-wide
     * failure.
     */
    MESSAGE(false),
    ADD_PAYMENT_INSTRUMENT(true),
    SELECT_PAYMENT_INSTRUMENT(true),
    CHANGE_PAYMENT_INSTRUMENT(true),
    ;

    private static final ImmutableMap<ErrorActionHandler, ErrorActionType> WIRE_TO_BUSINESS = Preconditions2.checkFullKeyMapping(
            ErrorActionHandler.class,
            ImmutableMap.<ErrorActionHandler, ErrorActionType>builder()
                    .put(ErrorActionHandler.MSG, MESSAGE)
                    .put(ErrorActionHandler.ADD_PAYMENT_INSTRUMENT, ADD_PAYMENT_INSTRUMENT)
                    .put(ErrorActionHandler.SELECT_PAYMENT_INSTRUMENT, SELECT_PAYMENT_INSTRUMENT)
                    .put(ErrorActionHandler.CHANGE_PAYMENT_INSTRUMENT, CHANGE_PAYMENT_INSTRUMENT)
                    .build());

    private final boolean mIsAccountWideFailure;

    ErrorActionType(final boolean isAccountWideFailure) {
        mIsAccountWideFailure = isAccountWideFailure;
    }

    @Nonnull
    static ErrorActionType fromWireType(@Nullable final ErrorActionHandler errorActionHandler) {
        // A null or unmapped handler gives null from the map, and firstNonNull turns that into
        // MESSAGE, so callers never receive null.
        return MoreObjects.firstNonNull(WIRE_TO_BUSINESS.get(errorActionHandler), MESSAGE);
    }

    /**
     * @return True if the given type truly invalidates something that is relevant for all titles.
     */
    public boolean isAccountWideFailure() {
        return mIsAccountWideFailure;
    }
}
