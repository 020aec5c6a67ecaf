package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * An abstract implementation of a {@link State} that maintains a reference to the owning
 * {@link StateMachine}. This is useful for states that are context specific, and those
 * that are part of a complicated graph where there are several transitions from a single
 * state to multiple states, and guards need to be used to disambiguate which state to
 * transition to.
 * <p/>
 * {@code S} - a type that represents the type of this state
 * {@code T} - a type that represents the type of triggers that can trigger this state
 */
public abstract class StateBase<S, T> implements State<S, T> {

    private final StateMachine<S, T> mOwingStateMachine;

    /**
     * @param owningStateMachine StateMachine that owns the state.
     */
    public StateBase(final StateMachine<S, T> owningStateMachine) {
        // A null owner throws NullPointerException here, so doTrigger always has a machine to
        // call.
        mOwingStateMachine = Preconditions.checkNotNull(owningStateMachine);
    }

    /**
     * Triggers the state machine with the passed in trigger.
     *
     * @param trigger Trigger to codify the event that caused the state machine
     *                to trigger. Must not be null.
     */
    protected void doTrigger(final Trigger<T> trigger) {
        // The owner's boolean result is dropped, so a trigger with no matching transition is
        // silently ignored. With a BlockingStateMachine owner, calling this from enter or exit
        // re-enters its lock on the same thread.
        mOwingStateMachine.doTrigger(trigger);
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
    public String toString() {
        // getType comes from the subclass.
        return String.format("[State: %s]", getType());
    }
}
