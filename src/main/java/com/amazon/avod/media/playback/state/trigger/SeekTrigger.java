/*
 * Carries the target position of a seek into the player state machine as a trigger whose type is
 * always SEEK. The target is required at construction and read back through getTarget by whatever
 * handles that trigger.
 */
package com.amazon.avod.media.playback.state.trigger;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Trigger raised when the playback is to seek, carrying the position sought.
 */
@Immutable
public class SeekTrigger implements Trigger<PlayerTriggerType> {
    private final TimeSpan mTarget;

    public SeekTrigger(@Nonnull final TimeSpan target) {
        mTarget = Preconditions.checkNotNull(target, "target");
    }

    /**
     * @return the position to seek to.
     */
    @Nonnull
    public TimeSpan getTarget() {
        return mTarget;
    }

    @Override
    public PlayerTriggerType getType() {
        return StandardPlayerTriggerType.SEEK;
    }

    @Override
    public String toString() {
        // Uses getClass(), so a subclass prints its own class name next to the target.
        return MoreObjects.toStringHelper(getClass()).add("target", mTarget).toString();
    }
}
