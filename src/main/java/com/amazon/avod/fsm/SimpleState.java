package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * A simple implementation of a {@link State} where the type is represented by an enum or some other
 * type that should only have a constant set of values. Note that this implementation does nothing
 * on entry and exit.
 * <p>
 * {@code S} - a type that represents the type of this state
 * {@code T} - a type that represents the type of triggers that can trigger this state
 */
@Immutable
public final class SimpleState<S, T> implements State<S, T> {

    /**
     * Two instances with the same type are still unequal, since equals is not overridden.
     */
    private final S mStateType;

    public SimpleState(final S stateType) {
        // A null type throws NullPointerException here, so getType never returns null.
        mStateType = Preconditions.checkNotNull(stateType);
    }

    @Override
    public void enter(final Trigger<T> trigger) {
        // do nothing
    }

    @Override
    public void exit(final Trigger<T> trigger) {
        // do nothing
    }

    @Override
    public S getType() {
        return mStateType;
    }

    @Override
    public String toString() {
        // Gives, for example, "[State: IDLE]" for a state typed IDLE.
        return String.format("[State: %s]", getType());
    }
}
