package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateBuilder;
import com.amazon.avod.fsm.StateMachine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Base class for building finite state machines.  Subclasses must call
 * {@link #setupState(State)} to construct the state machine's states.
 * States constructed in this way must then have their transitions setup
 * using the returned {@link StateBuilder}.  
 * 
 * @param <S> state enumeration type
 * @param <T> transition trigger enumeration type
 */
public abstract class StateMachineBase<S, T> implements StateMachine<S, T>{
    /**
     * Every ConcreteStateBuilder returned by setupState writes its transitions into this table, so
     * the table is shared by all states of this machine.
     */
    protected final TransitionTable<S, T> mTransitionTable;
    protected final StateModel<S, T> mStateModel;
    
    public StateMachineBase() {
        this(new TransitionTable<S, T>(), new StateModel<S, T>());
    }
    
    /**
     * Lets tests inject their own table and model. Both must be non-null or construction fails
     * with NullPointerException.
     */
    @VisibleForTesting
    public StateMachineBase(final TransitionTable<S, T> transitionTable, final StateModel<S, T> stateModel) {
        mTransitionTable = Preconditions.checkNotNull(transitionTable);
        mStateModel = Preconditions.checkNotNull(stateModel);
    }
    
    /**
     * Gets the transition for the current state and trigger.
     * 
     * @param currentState current state the FSM state is at
     * @param trigger trigger invoked to leave the current state
     * @return transition that will take the FSM out of the current state given
     *         trigger and {@code null} if none was found
     */
    protected Transition<S, T> getTransition(final State<S, T> currentState, final T trigger) {
        /* Find the most derived transition. */
        final List<State<S, T>> path = mStateModel.getAncestors(currentState);
        // getAncestors returns a fresh list each call, so prepending here is safe. The current
        // state goes first so that its own transition for a trigger overrides one declared on any
        // ancestor.
        path.add(0, currentState);
        
        // The path runs bottom-up, so the first match is the most derived one. For C under B under
        // A, C is checked, then B, then A.
        for (final State<S, T> state : path) {
            final Transition<S, T> transition = mTransitionTable.getTransition(state, trigger);
            if (transition != null) {
                return transition;
            }
        }
        
        // No state on the path, including all ancestors, handles this trigger.
        return null;
    }
    
    /**
     * Will handle internal FSM code ({@link State#exit(State, Object)} and
     * {@link State#enter(State, Object)}) RuntimeException(s) that are thrown (and caught)
     * within the FSM.  Subclasses may override this method to log or report
     * this or ignore it completely (whatever is desired for the given FSM user).
     * 
     * @param e Exception thrown
     * @param currentState Current FSM state when the exception was caught 
     */
    protected void handleException(@SuppressWarnings("unused") final Exception e,
            @SuppressWarnings("unused") final State<S, T> currentState) {
        /* 
         * By default we ignore any internal exceptions by swallowing them and continuing. 
         * It is the responsibility of the owner of the FSM to determine what to do here,
         * and they should override to perform that action.
         */
    }
    
    /**
     * Use to setup the details of the {@code newState}.  The returned 
     * {@link StateBuilder} lets you add transitions to/from {@code newState}.
     * Subclasses must call this for each state in the FSM.
     * 
     * @param newState state to add to the FSM
     * @return builder for the given state
     */
    @Override
    public StateBuilder<S, T> setupState(final State<S, T> newState) {
        // Throws IllegalStateException if the state was already set up, whether as a top-level
        // state or under a parent.
        mStateModel.addState(newState);
        return new ConcreteStateBuilder<S, T>(newState, mTransitionTable);
    }
    
    /**
     * Use to setup the details of the {@code newState}.  The returned 
     * {@link StateBuilder} lets you add transitions to/from {@code newState}.
     * Subclasses must call this for each state in the FSM.
     *  
     * @param newState see {@link #setupState(State)}
     * @param parentState parent state of {@code newState}
     * @return see {@link #setupState(State)}
     */
    @Override
    public StateBuilder<S, T> setupState(final State<S, T> newState, final State<S, T> parentState) {
    	// The parent must already have been set up, so parents have to be declared before their
    	// children.
    	mStateModel.addState(parentState, newState);
    	return new ConcreteStateBuilder<S, T>(newState, mTransitionTable);
    }
}
