package com.amazon.avod.fsm;

import javax.annotation.Nullable;

/**
 * A hierarchical finite state machine: states are set up (optionally under a parent state), each
 * with the transitions that leave it, and triggers move the machine between them. A state without
 * a transition for a trigger uses its parent's.
 *
 * @param <S> the type of state types
 * @param <T> the type of trigger types
 */
public interface StateMachine<S, T> {
    /**
     * Adds a top-level state.
     *
     * @return the builder of the state's transitions
     */
    StateBuilder<S, T> setupState(State<S, T> newState);

    /**
     * Adds a state under a parent state that was set up before.
     *
     * @return the builder of the state's transitions
     */
    StateBuilder<S, T> setupState(State<S, T> newState, State<S, T> parentState);

    /**
     * Enters the given state (and its parents).
     */
    void start(State<S, T> state);

    /**
     * Leaves the current state (and its parents); triggers are then ignored until the next start.
     */
    void shutdown();

    /**
     * Moves the machine along the current state's transition for the trigger's type, if any.
     *
     * @return whether a transition was taken
     */
    boolean doTrigger(Trigger<T> trigger);

    /**
     * @return the current state, or null before start and after shutdown
     */
    @Nullable
    State<S, T> getCurrentState();
}
