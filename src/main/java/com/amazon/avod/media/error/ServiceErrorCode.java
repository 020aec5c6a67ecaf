/*
 * Service error codes numbered consecutively from 0x100 to 0x110. They sit above the 0x1 to 0x1B
 * range of StandardErrorCode, so these two enums never share a number. getName and
 * toReportableString both return the constant's name, so renaming a constant changes what clients
 * and metrics see.
 */
package com.amazon.avod.media.error;

import javax.annotation.Nonnull;

/**
 * Errors that a service call reported or that come from reaching a service.
 */
public enum ServiceErrorCode implements MediaErrorCode {
    SERVICE_ERROR(0x100),
    URL_ERROR(0x101),
    NO_AVAILABLE_DOWNLOAD_RIGHTS(0x102),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL(0x103),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE(0x104),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME(0x105),
    NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION(0x106),
    DOWNLOAD_NOT_OWNED(0x107),
    DOWNLOAD_NOT_OWNED_PURCHASE(0x108),
    DOWNLOAD_NOT_OWNED_RENTAL(0x109),
    DOWNLOAD_NOT_OWNED_NON_TVOD(0x10A),
    NO_AVAILABLE_ONLINE_STREAMS(0x10B),
    INVALID_GEO_IP(0x10C),
    TEMPORARILY_UNAVAILABLE(0x10D),
    CONCURRENCY_OFFLINE_ERROR(0x10E),
    HTTP_PROXY_ERROR(0x10F),
    GAME_BLACKOUT(0x110);

    private final int mNumber;

    /**
     * The number is set by hand for each constant; ordinal() is not used, so a new constant needs
     * the next unused value written out.
     */
    ServiceErrorCode(final int number) {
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
