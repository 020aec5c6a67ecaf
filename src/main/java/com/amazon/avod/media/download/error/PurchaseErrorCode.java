/*
 * Holds the single purchase failure code, 0x400 (1024), one range above the download execution
 * codes; its name serves as both its name and its reportable string.
 */
package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors of the purchase behind a download.
 */
public enum PurchaseErrorCode implements MediaErrorCode {
    PURCHASE_CHARGE_ERROR(0x400);

    private final int mNumber;

    PurchaseErrorCode(final int number) {
        mNumber = number;
    }

    @Nonnull
    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
