package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Tells the player's state machine that playback failed.
 */
@Immutable
public class ErrorTrigger implements Trigger<PlayerTriggerType> {
    private final MediaErrorCode mErrorCode;

    public ErrorTrigger(@Nonnull final MediaErrorCode errorCode) {
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    /**
     * @return why playback failed
     */
    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }

    @Nonnull
    @Override
    public PlayerTriggerType getType() {
        return StandardPlayerTriggerType.ERROR;
    }
}
