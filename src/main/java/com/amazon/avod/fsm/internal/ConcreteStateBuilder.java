/*
 * Registers the outgoing transitions of the one state it was built with, recording each in the
 * transition table owned by the machine.
 */
package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Writes the transitions that leave one state into the machine's {@link TransitionTable}.
 */
public class ConcreteStateBuilder<S, T> implements StateBuilder<S, T> {
    private final State<S, T> mState;
    private final TransitionTable<S, T> mTransitionTable;

    public ConcreteStateBuilder(@Nonnull final State<S, T> state, @Nonnull final TransitionTable<S, T> transitionTable) {
        mState = Preconditions.checkNotNull(state, "state");
        mTransitionTable = Preconditions.checkNotNull(transitionTable, "transitionTable");
    }

    @Nonnull
    @Override
    public StateBuilder<S, T> registerTransition(@Nonnull final T triggerType, @Nonnull final State<S, T> toState) {
        // The table takes source, target, then trigger type, an order unlike this method's
        // parameters. Returning this lets calls be chained, e.g. builder.registerTransition(a,
        // s1).registerTransition(b, s2).
        mTransitionTable.addTransition(mState, toState, triggerType);
        return this;
    }
}
