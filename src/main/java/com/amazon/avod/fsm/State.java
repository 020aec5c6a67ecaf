package com.amazon.avod.fsm;

import javax.annotation.Nullable;

/**
 * A state of a {@link StateMachine}.
 *
 * @param <S> the type of state types
 * @param <T> the type of trigger types
 */
public interface State<S, T> {
    /**
     * Called when the machine enters this state.
     *
     * @param trigger the trigger that caused the transition, or null when the machine was started
     */
    void enter(@Nullable Trigger<T> trigger);

    /**
     * Called when the machine leaves this state.
     *
     * @param trigger the trigger that caused the transition, or null when the machine shut down
     */
    void exit(@Nullable Trigger<T> trigger);

    /**
     * @return the type of this state
     */
    S getType();
}
