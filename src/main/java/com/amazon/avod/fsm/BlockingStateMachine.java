package com.amazon.avod.fsm;

import com.amazon.avod.fsm.internal.AtomicStateTransitioner;
import com.amazon.avod.fsm.internal.StateMachineBase;
import com.amazon.avod.fsm.internal.StateModel;
import com.amazon.avod.fsm.internal.Transition;
import com.amazon.avod.fsm.internal.TransitionTable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An implementation of a {@link StateMachine} that synchronizes all triggering of transitions.
 * The current state and transitions from it are protected against concurrent inputs.
 */
public class BlockingStateMachine<S, T> extends StateMachineBase<S, T> {

    private final String mName;
    /**
     * Every read and change of the state synchronizes on this object, so doTrigger,
     * getCurrentState, start and shutdown never overlap.
     */
    private final AtomicStateTransitioner<S, T> mTransitioner;

    /**
     * Creates a state machine named after its class.
     */
    public BlockingStateMachine() {
        mName = this.getClass().getSimpleName();
        // Shares the model set up by the base class so the transitioner and the base class see the
        // same state.
        mTransitioner = new AtomicStateTransitioner<S, T>(mStateModel);
    }

    /**
     * Visible for testing to provide flexibility to introduce a mock AtomicStateTransitioner
     * and dummy names.
     *
     * @param transitioner AtomicStateTransitioner
     * @param name Name of the state machine, or null for a default name
     */
    @VisibleForTesting
    BlockingStateMachine(final AtomicStateTransitioner<S, T> transitioner,
            final TransitionTable<S, T> table,
            final StateModel<S, T> model,
            final String name) {
        super(table, model);

        mTransitioner = Preconditions.checkNotNull(transitioner);
        // A null name falls back to "Nameless".
        mName = name == null ? "Nameless" : name;
    }

    public BlockingStateMachine(@Nonnull final String machineName) {
        mName = Preconditions.checkNotNull(machineName, "name");
        mTransitioner = new AtomicStateTransitioner<S, T>(mStateModel);
    }

    @Override
    public boolean doTrigger(final Trigger<T> trigger) {
        boolean triggerResult = false;

        synchronized (mTransitioner) {
            // A null state means the machine has not been started or has been shut down; triggers
            // are then ignored and return false.
            if (mTransitioner.getState() != null) {
                final Transition<S, T> transition = getTransition(mTransitioner.getState(), trigger.getType());
                // With no transition for this state and trigger type, the state is unchanged and
                // false is returned.
                if (transition != null) {
                    // We found the transition, so let's transition to that state and
                    // call enter() and exit() from the states.
                    try {
                        // This runs under the lock; Java monitors are reentrant, so a callback
                        // that triggers this machine on the same thread proceeds, while other
                        // threads wait.
                        mTransitioner.setState(transition.getToState(), trigger);
                    } catch (Exception e) {
                        // Any failure during the change is rethrown unchecked, with the original
                        // exception as its cause.
                        throw new IllegalStateException(
                                "Exception thrown while transitioning states. This is a fatal error.", e);
                    }

                    triggerResult = true;
                }
            }

            return triggerResult;
        }
    }

    @Override
    public State<S, T> getCurrentState() {
        synchronized (mTransitioner) {
            return mTransitioner.getState();
        }
    }

    @Override
    public void shutdown() {
        synchronized (mTransitioner) {
            // After this, triggers return false until start is called again.
            mTransitioner.setState(null, null);
        }
    }

    @Override
    public void start(final State<S, T> state) {
        synchronized (mTransitioner) {
            // A null trigger is passed because no trigger caused this entry.
            mTransitioner.setState(state, null);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass()).add("name", mName).toString();
    }
}
