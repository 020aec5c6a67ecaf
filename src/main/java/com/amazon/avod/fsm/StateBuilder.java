package com.amazon.avod.fsm;

import javax.annotation.Nonnull;

/**
 * Adds the transitions that leave one state of a {@link StateMachine}.
 *
 * @param <S> the type of state types
 * @param <T> the type of trigger types
 */
public interface StateBuilder<S, T> {
    /**
     * Lets a trigger of the given type move the machine from this state to {@code toState}.
     *
     * @return this builder
     * @throws IllegalStateException if this state already has a transition for the trigger type
     */
    @Nonnull
    StateBuilder<S, T> registerTransition(@Nonnull T triggerType, @Nonnull State<S, T> toState);
}
