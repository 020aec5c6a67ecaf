/*
 * Carries a failure's error code into the player state machine as a trigger whose type is always
 * ERROR; whatever handles that type reads the code through getErrorCode.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Trigger raised when the playback fails, carrying the error.
 */
@Immutable
public class ErrorTrigger implements Trigger<PlayerTriggerType> {
    private final MediaErrorCode mErrorCode;

    public ErrorTrigger(@Nonnull final MediaErrorCode errorCode) {
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }

    @Override
    public PlayerTriggerType getType() {
        // Every instance reports the same type whatever its error code, so handlers tell errors
        // apart only through getErrorCode.
        return StandardPlayerTriggerType.ERROR;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass()).add("error", mErrorCode).toString();
    }
}
