package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * State of the {@link InteractionEventStateMachine} - class which stores underlying interaction type.
 * <p>
 * NOTE: {@link com.amazon.avod.fsm.StateBase#enter} and {@link com.amazon.avod.fsm.StateBase#exit} methods shouldn't be
 * modified by its extenders
 */
public class InteractionEventState extends StateBase<Type, Type> {

    private final Type mType;

    /**
     * Constructor
     *
     * @param interactionEventStateMachine that keeps this state
     * @param type of the state
     */
    InteractionEventState(@Nonnull final InteractionEventStateMachine interactionEventStateMachine,
            final Type type) {
        // The owning machine is required and is rejected here with a NullPointerException naming
        // it, before the base class sees it.
        super(Preconditions.checkNotNull(interactionEventStateMachine, "interactionEventStateMachine"));
        mType = type;
    }

    /**
     * Method for logging each state change in DLog
     *
     * @param trigger which throws interaction event
     * @param entering which contains information whether state is entering or exiting
     */
    private void logStateChange(final Trigger<Type> trigger, final String entering) {
        // Callers pass a non-null trigger; both call sites check for null first.
        DLog.logf("InteractionEventState: received a %s trigger and is %s %sState",
                trigger.getType(),
                entering,
                mType);
    }

    /**
     * This method is final to prevent overriding the basic functionality.
     *
     * @param trigger which forced an entering a state
     */
    @Override
    public final void enter(final Trigger<Type> trigger) {
        // The base class enters first, so its bookkeeping runs even when the trigger check below
        // throws.
        super.enter(trigger);

        if (trigger == null) {
            // this is only expected during startup
            DLog.devf("Null trigger received, this is only expected during startup");
        } else {
            // Any other trigger type throws IllegalStateException, after super.enter has already
            // run.
            Preconditions.checkState(trigger instanceof InteractionEventTrigger,
                       "Triggers into the InteractionEventStateMachine must be InteractionEventTriggers");
            logStateChange(trigger, "entering");
        }
    }

    /**
     * This method is final to prevent overriding the basic functionality.
     *
     * @param trigger which forced an exit a state
     */
    @Override
    public final void exit(final Trigger<Type> trigger) {
        // The base class exits first, so its bookkeeping runs even when the trigger check below
        // throws.
        super.exit(trigger);

        if (trigger == null) {
            // this is only expected during shutdown
            DLog.devf("Null trigger received, this is only expected during shutdown");
        } else {
            // Same rule as enter: a trigger of another type throws only after super.exit has run.
            Preconditions.checkState(trigger instanceof InteractionEventTrigger,
                       "Triggers into the InteractionEventStateMachine must be InteractionEventTriggers");
            logStateChange(trigger, "exiting");
        }
    }

    @Override
    public Type getType() {
        // Fixed at construction; the machine registers transitions by this type.
        return mType;
    }
}
