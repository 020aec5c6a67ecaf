/*
 * Immutable value pairing a player error code with its message text; the constructor rejects null
 * for either one.
 */
package com.amazon.avod.playback.sye.events;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

import javax.annotation.Nonnull;

public class SyeErrorEvent {
    private final String mErrorMessage;
    private final SyePlayerError mSyePlayerError;

    public SyeErrorEvent(@Nonnull final SyePlayerError syePlayerError, @Nonnull final String errorMessage) {
        mSyePlayerError = Preconditions.checkNotNull(syePlayerError, "syePlayerError");
        mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
    }

    @Nonnull
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Nonnull
    public SyePlayerError getSyePlayerError() {
        return mSyePlayerError;
    }
}
