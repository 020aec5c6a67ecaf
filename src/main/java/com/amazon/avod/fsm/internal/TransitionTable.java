/*
 * Stores at most one transition for each pair of source state and trigger, in a hash map keyed by
 * that pair. Transitions are registered once with addTransition and later looked up with
 * getTransition, which returns null when the pair has none. The destination state plays no part in
 * the key.
 */
package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link Map} based table for the available {@link Transition}s.  Lookups
 * are made using the context of the current state and the desired transition
 * (external) trigger.
 * 
 * @param <S> state enumeration type
 * @param <T> transition trigger enumeration type
 */
public class TransitionTable<S, T> {
    /**
     * Lookups depend on the equals and hashCode of the state and trigger objects, since both go
     * into each key.
     */
    private final Map<Key, Transition<S, T>> mTransitions = Maps.newHashMap();
    
    public void addTransition(@Nonnull final State<S, T> fromState, @Nonnull final State<S, T> toState, @Nonnull final T trigger) {
        Preconditions.checkNotNull(fromState, "fromState");
        Preconditions.checkNotNull(toState, "toState");
        Preconditions.checkNotNull(trigger, "trigger");
        
        final Key key = new Key(fromState, trigger);
        
        // A second registration for the same state and trigger throws IllegalStateException even
        // if it names a different destination, so each pair leads to exactly one outcome.
        Preconditions.checkState(
                !mTransitions.containsKey(key),
                String.format("Transition already exists for %s", key));
        
        final Transition<S, T> transition = new Transition<S, T>(fromState, toState, trigger);
        mTransitions.put(key, transition);
    }
    
    public Transition<S, T> getTransition(@Nonnull final State<S, T> fromState, @Nonnull final T trigger) {
        Preconditions.checkNotNull(fromState, "fromState");
        Preconditions.checkNotNull(trigger, "trigger");
        
        final Key key = new Key(fromState, trigger);
        
        // Null means there is no transition from this exact state; walking up to parent states, as
        // StateMachineBase does, is left to the caller.
        return mTransitions.get(key);
    }
    
    private final class Key {
        private final T mTrigger;
        private final State<S, T> mState;
        
        public Key(@Nonnull final State<S, T> state, final T trigger) {
            mState = state;
            mTrigger = trigger;
        }
        
        @Override
        public boolean equals(final Object obj) {
            if ((obj != null) && (obj == this)) {
                return true;
            } else if ((obj == null) || (obj.getClass() != this.getClass())) {
                return false;
            }
            
            final Key key = (Key)obj;
            return  Objects.equal(mState, key.mState) &&
                    Objects.equal(mTrigger, key.mTrigger);
        }
        
        @Override
        public int hashCode() {            
            // Built from the same two fields that equals compares, so equal keys always hash
            // alike; the field order differs from equals but keeps the two consistent.
            return Objects.hashCode(mTrigger, mState);
        }
        
        @Override
        public String toString() {
            return String.format("[State:%s, Trigger:%s]", mState, mTrigger);
        }
    }
}
