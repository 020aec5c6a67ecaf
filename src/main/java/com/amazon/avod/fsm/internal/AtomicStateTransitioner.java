package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.Trigger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a machine's current state and moves it to another state: the states that are left are
 * exited bottom-up, then the new state is current, then the states that are entered are entered
 * top-down (see {@link StateModel#getTransitionPath}). Not synchronized; the machine that owns it
 * does that.
 */
public class AtomicStateTransitioner<S, T> {
    private final StateModel<S, T> mStateModel;
    private State<S, T> mState;

    public AtomicStateTransitioner(@Nonnull final StateModel<S, T> stateModel) {
        mStateModel = Preconditions.checkNotNull(stateModel, "stateModel");
    }

    /**
     * @return the current state, or null if there is none
     */
    @Nullable
    public State<S, T> getState() {
        return mState;
    }

    /**
     * Moves to the given state. A state's enter may trigger the machine again; it then sees the new
     * state as current.
     *
     * @param newState the state to move to, or null to leave every state
     * @param trigger what caused the move, or null
     */
    public void setState(@Nullable final State<S, T> newState, @Nullable final Trigger<T> trigger) {
        final State<S, T> currentState = mState;
        if (currentState == null && newState == null) {
            return;
        }
        final List<State<S, T>> statesToExit = Lists.newArrayList();
        final List<State<S, T>> statesToEnter = Lists.newArrayList();
        mStateModel.getTransitionPath(currentState, newState, statesToExit, statesToEnter);

        for (final State<S, T> state : statesToExit) {
            state.exit(trigger);
        }
        mState = newState;
        for (final State<S, T> state : statesToEnter) {
            state.enter(trigger);
        }
    }
}
