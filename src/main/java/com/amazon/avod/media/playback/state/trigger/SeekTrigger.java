package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Asks the player to seek to a position.
 */
@Immutable
public class SeekTrigger implements Trigger<PlayerTriggerType> {
    private final TimeSpan mPosition;

    public SeekTrigger(@Nonnull final TimeSpan position) {
        mPosition = Preconditions.checkNotNull(position, "position");
    }

    /**
     * @return the position to seek to
     */
    @Nonnull
    public TimeSpan getPosition() {
        return mPosition;
    }

    @Nonnull
    @Override
    public PlayerTriggerType getType() {
        return StandardPlayerTriggerType.SEEK;
    }
}
