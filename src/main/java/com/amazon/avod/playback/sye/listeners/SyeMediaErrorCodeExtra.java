package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Sye playback errors found on this side rather than reported by the SDK's SyePlayerError.
 */
public enum SyeMediaErrorCodeExtra implements MediaErrorCode {
    /**
     * The player could not reach its egress server: UDP is taken to be blocked.
     */
    UDP_BLOCKED;

    @Nonnull
    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        // As for SyeMediaErrorCode, Sye errors share one number and are told apart by name.
        return 0;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
