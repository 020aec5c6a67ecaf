/*
 * Builds a blocking state machine that tracks the latest Aloysius interaction type, reachable
 * through a lazily created singleton. The constructor names the machine and calls
 * setupStateMachine, which creates fourteen states (one per listed interaction type), registers
 * every allowed transition keyed by the target state's own type, and then starts in Stop. Because
 * each trigger type matches the type of the state it leads to, firing a type moves the machine to
 * that type's state. The machine is fully wired and started before the constructor returns.
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.StateBuilder;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * State Machine for Aloysius interaction reporting.
 */
public class InteractionEventStateMachine
        extends BlockingStateMachine<AloysiusInteractionReporter.Type, AloysiusInteractionReporter.Type> {

    /**
     * Create a new InteractionEventStateMachine instance.
     */
    InteractionEventStateMachine() {
        super("InteractionEventStateMachine");
        // Setup runs inside the constructor, so the machine is already started when the instance
        // is first published.
        setupStateMachine();
    }

    /**
     * @return the singleton instance of InteractionEventStateMachine.
     */
    @Nonnull
    public static InteractionEventStateMachine getInstance() {
        // The holder's static field is initialized when SingletonHolder is first touched, so the
        // first call here builds and starts the machine.
        return SingletonHolder.sInstance;
    }

    private void setupStateMachine() {
        final InteractionEventState stopState = new InteractionEventState(this, Type.Stop);
        final InteractionEventState playState = new InteractionEventState(this, Type.Play);
        final InteractionEventState pauseState = new InteractionEventState(this, Type.Pause);
        final InteractionEventState nextState = new InteractionEventState(this, Type.Next);
        final InteractionEventState previousState = new InteractionEventState(this, Type.Previous);
        final InteractionEventState timedTextOnState = new InteractionEventState(this, Type.TimedTextOn);
        final InteractionEventState timedTextOffState = new InteractionEventState(this, Type.TimedTextOff);
        final InteractionEventState fullscreenOnState = new InteractionEventState(this, Type.FullscreenOn);
        final InteractionEventState fullscreenOffState = new InteractionEventState(this, Type.FullscreenOff);
        final InteractionEventState seekForwardState = new InteractionEventState(this, Type.SeekForward);
        final InteractionEventState seekBackwardState = new InteractionEventState(this, Type.SeekBackward);
        final InteractionEventState showControlsState = new InteractionEventState(this, Type.ShowControls);
        final InteractionEventState trackChangeState = new InteractionEventState(this, Type.TrackChange);
        final InteractionEventState navigationState = new InteractionEventState(this, Type.Navigation);

        // States in this list get every transition except one back to themselves.
        final List<InteractionEventState> exclusiveStates =
                ImmutableList.of(playState, pauseState, nextState, previousState, timedTextOnState,
                                 timedTextOffState, fullscreenOnState, fullscreenOffState);
        // States in this list also accept their own type, so a repeated SeekForward, for example,
        // leads back to seekForwardState.
        final List<InteractionEventState> continuousStates =
                ImmutableList.of(seekForwardState, seekBackwardState, showControlsState, trackChangeState, navigationState);
        // Used as the full target list for both loops; since it contains stopState, every state
        // except Stop can move to Stop.
        final List<InteractionEventState> states =
                ImmutableList.of(stopState, playState, pauseState, nextState, previousState, timedTextOnState,
                                 timedTextOffState, fullscreenOnState, fullscreenOffState, seekForwardState,
                                 seekBackwardState, showControlsState, trackChangeState, navigationState);

        // Stop can only transition to Play
        StateBuilder<Type, Type> stateBuilder = setupState(stopState);
        // From Stop the only registered trigger is Play.
        stateBuilder.registerTransition(Type.Play, playState);

        // Exclusive states can transition to any state except themselves
        for (final InteractionEventState state1 : exclusiveStates) {
            final StateBuilder<Type, Type> currentStateBuilder = setupState(state1);

            for (final InteractionEventState state2 : states) {
                // Types are compared instead of identities; this is equivalent here because each
                // state was built with a distinct type.
                if(state1.getType() != state2.getType()) {
                    currentStateBuilder.registerTransition(state2.getType(), state2);
                }
            }
        }

        // Continuous states can transition to any state, including themselves
        for (final InteractionEventState state1 : continuousStates) {
            final StateBuilder<Type, Type> currentStateBuilder = setupState(state1);

            for (final InteractionEventState state2 : states) {
                currentStateBuilder.registerTransition(state2.getType(), state2);
            }
        }

        // Must run after every setupState and registerTransition call above, so the machine starts
        // with its full transition table.
        start(stopState);
    }

    @Override
    public void start(@Nonnull final State<Type, Type> initialState) {
        Preconditions.checkNotNull(initialState, "initialState");
        super.start(initialState);
        DLog.logf("IESM has been started and is entering %s state", initialState.getType());
    }

    @VisibleForTesting
    static class SingletonHolder {
        /**
         * Created eagerly when the holder class loads, which happens on the first getInstance
         * call.
         */
        private static volatile InteractionEventStateMachine sInstance = new InteractionEventStateMachine();
    }
}
