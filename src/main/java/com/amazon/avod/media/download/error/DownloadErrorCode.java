/*
 * Lists storage and account failures of a download with fixed numbers 0x200 to 0x206 (512 to 518).
 * Both getName and toReportableString return the constant's name, so renaming a constant changes
 * what is reported.
 */
package com.amazon.avod.media.download.error;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Errors of storing a download on the device.
 */
public enum DownloadErrorCode implements MediaErrorCode {
    /**
     * The 0x200 range keeps these codes apart from the 0x300 and 0x400 codes.
     */
    DISK_FULL(0x200),
    INTERNAL_DISK_FULL(0x201),
    EXTERNAL_DISK_FULL(0x202),
    INTERNAL_STORAGE_NOT_WRITABLE(0x203),
    EXTERNAL_STORAGE_NOT_WRITABLE(0x204),
    AV_MARKETPLACE_CHANGE(0x205),
    NO_SERVER_ENTITLEMENTS(0x206);

    private final int mNumber;

    DownloadErrorCode(final int number) {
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
