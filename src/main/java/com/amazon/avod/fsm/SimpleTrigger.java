package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Simple implementation of a {@link Trigger}. The perfect trigger for a simple
 * linear state machine where there aren't any special requirements for the trigger.
 */
@Immutable
public final class SimpleTrigger<T> implements Trigger<T> {

    private final T mType;

    public SimpleTrigger(final T type) {
        // A null type throws here, so toString cannot hit a null.
        mType = Preconditions.checkNotNull(type);
    }

    @Override
    public T getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Gives, for example, "Trigger:PLAY".
        return String.format("Trigger:%s", mType.toString());
    }
}
