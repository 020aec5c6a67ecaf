package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Denotes an internal transition for the finite state machine.
 * Individual transitions are connections between a state to an eventual
 * next state.  The triggering mechanism for the transition is derived
 * from another enumeration of type {@code T}.
 * 
 * @param <S> state enumeration type
 * @param <T> transition trigger enumeration type
 */
@Immutable
public class Transition<S, T> {
    /**
     * All three fields are non-null and final. No equals or hashCode is defined, so two
     * transitions are compared by identity.
     */
    private final State<S, T> mFromState;
    private final State<S, T> mToState;
    private final T mTrigger;
    
    public Transition(final State<S, T> from, final State<S, T> to, final T trigger) {
        mFromState = Preconditions.checkNotNull(from);
        mToState = Preconditions.checkNotNull(to);
        mTrigger = Preconditions.checkNotNull(trigger);
    }
    
    public State<S, T> getFromState() {
        return mFromState;
    }
    
    public State<S, T> getToState() {
        return mToState;
    }
    
    public T getTrigger() {
        return mTrigger;
    }
    
    @Override
    public String toString() {
        // Produces a string such as "[from:A, to:B, trigger:GO]".
        return String.format("[from:%s, to:%s, trigger:%s]",
                getFromState(), getToState(), getTrigger());
    }
}
