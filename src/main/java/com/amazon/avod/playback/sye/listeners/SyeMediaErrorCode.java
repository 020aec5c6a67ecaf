/*
 * Adapts a Sye player error and its message to the media error code interface, reporting the enum
 * constant's name as both the name and the reportable string.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

import javax.annotation.Nonnull;

/**
 * Media error code that wraps the SyePlayerError exposed by the SDK together with its error message.
 */
public class SyeMediaErrorCode implements MediaErrorCode {
    private final SyePlayerError mError;
    private final String mErrorMessage;

    public SyeMediaErrorCode(@Nonnull final SyePlayerError error,
                             @Nonnull final String errorMessage) {
        // Both values are required; a null throws NullPointerException.
        mError = Preconditions.checkNotNull(error, "error");
        mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
    }

    @Nonnull
    @Override
    public String getName() {
        return mError.name();
    }

    @Override
    public int getNumber() {
        // No numeric code is mapped, so every instance reports 0 and callers must tell errors
        // apart by name.
        return 0;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mError.name();
    }

}
