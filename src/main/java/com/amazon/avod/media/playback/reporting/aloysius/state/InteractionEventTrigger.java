/*
 * Holds one interaction as a pair of type and source, both fixed at construction. Only the type is
 * exposed through the Trigger interface, so a handler that needs the source must read it through
 * getSource.
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An interaction fed to the {@link InteractionEventStateMachine}: its type selects the
 * transition, and its source tells where it came from.
 */
public class InteractionEventTrigger implements Trigger<AloysiusInteractionReporter.Type> {
    private final AloysiusInteractionReporter.Type mType;
    private final AloysiusInteractionReporter.Source mSource;

    public InteractionEventTrigger(@Nonnull final AloysiusInteractionReporter.Type type,
                                   @Nonnull final AloysiusInteractionReporter.Source source) {
        // Both checks run here, so a null type or source fails with NullPointerException at
        // construction rather than later, when the state machine handles the trigger.
        mType = Preconditions.checkNotNull(type, "type");
        mSource = Preconditions.checkNotNull(source, "source");
    }

    @Nonnull
    @Override
    public AloysiusInteractionReporter.Type getType() {
        return mType;
    }

    @Nonnull
    public AloysiusInteractionReporter.Source getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", mType).add("source", mSource).toString();
    }
}
