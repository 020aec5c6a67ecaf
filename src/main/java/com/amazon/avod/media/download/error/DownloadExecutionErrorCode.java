/*
 * Lists failures where a download lacks something it needs, numbered 0x300 to 0x304 (768 to 772).
 * The constant's name is both its name and its reportable string, so renaming one changes reports.
 */
package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * A download lacks something it needs before it can run or be watched.
 */
public enum DownloadExecutionErrorCode implements MediaErrorCode {
    /**
     * Numbering starts at 0x300, directly above the 0x2xx download codes.
     */
    NOT_READY_TO_WATCH(0x300),
    MISSING_ASSET_ID(0x301),
    BAD_DRM_RECORD(0x302),
    MISSING_DRM_RECORD(0x303),
    MISSING_DASH_METADATA(0x304);

    private final int mNumber;

    DownloadExecutionErrorCode(final int number) {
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
