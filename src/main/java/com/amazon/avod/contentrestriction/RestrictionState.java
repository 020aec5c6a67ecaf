package com.amazon.avod.contentrestriction;

import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base state of the ContentRestrictionStateMachine.
 * <p/>
 * All states must be able to be passed a RestrictionTrigger on entry, and have
 * a corresponding RestrictionTrigger StateType.
 * <p/>
 * This is left purposefully verbose by only adding methods that must be implemented
 * by all states.
 * <p/>
 * Enter and exit are both marked final to enforce casting of states, and come
 * with a corresponding protected method which guarantees that the provided
 * trigger will be non null, and of the expected type.
 */
public abstract class RestrictionState extends StateBase<RestrictionState.StateType, RestrictionTrigger.Type> {

    /** Marker for all content restrictions enter/exit log lines. */
    protected static final String LOGTAG = "CRSM";
    /** The state machine that owns this state. */
    protected final ContentRestrictionStateMachine mOwningMachine;
    /** Type of this State; set by subclasses. */
    private final StateType mType;

    /**
     * Creates a new instance of the RestrictionState class.
     *
     * @param owningMachine The machine that owns this state. Must not be null.
     * @param type          Type of this state, as defined by the StateTypes enum.  Must not be null.
     */
    public RestrictionState(@Nonnull final ContentRestrictionStateMachine owningMachine, @Nonnull final StateType type) {
        super(owningMachine);
        // Kept with its concrete type so subclasses can call ContentRestrictionStateMachine
        // methods without a cast.
        mOwningMachine = Preconditions.checkNotNull(owningMachine, "owningMachine");
        mType = Preconditions.checkNotNull(type, "StateType");
    }

    private void logStateChange(final Trigger<RestrictionTrigger.Type> trigger, final String action) {
        // Logs runtime class names, so the names of the trigger and state subclasses appear in
        // these lines. Renaming those classes changes the log output.
        DLog.logf("CRSM: received a %s trigger and is %s %s", trigger.getClass().getSimpleName(), action,
                getClass().getSimpleName());
    }

    @Override
    public final void enter(@Nullable final Trigger<RestrictionTrigger.Type> trigger) {
        // The base enter runs on every entry, including the null trigger at startup. Only
        // stateEnter is skipped for null.
        super.enter(trigger);
        if (trigger == null) {
            DLog.devf("Null trigger received, this is only expected during startup");
        } else {
            // Any other Trigger type fails here with IllegalStateException before stateEnter runs.
            // This is what makes the cast below and the non-null guarantee given to subclasses
            // hold.
            Preconditions.checkState(trigger instanceof RestrictionTrigger, "Triggers into the ContentRestrictionStateMachine must be RestrictionTrigger");
            logStateChange(trigger, "entering");
            stateEnter((RestrictionTrigger) trigger);
        }
    }

    /**
     * Exit path for all restriction states, calls into stateExit() - the should be overridden by state classes.
     */
    @Override
    public final void exit(final Trigger<RestrictionTrigger.Type> trigger) {
        // As with enter, the base exit always runs, and stateExit is skipped only for a null
        // trigger.
        super.exit(trigger);

        if (trigger == null) {
            DLog.devf("Null trigger recieved, this is only expected during shutdown");
        } else {
            Preconditions.checkState(trigger instanceof RestrictionTrigger, "Triggers into the ContentRestrictionStateMachine must be RestrictionTrigger");
            logStateChange(trigger, "exiting");
            stateExit((RestrictionTrigger) trigger);
        }
    }

    /**
     * Fixed at construction and never null.
     */
    @Override
    public StateType getType() {
        return mType;
    }

    /**
     * Handles the core enter logic for this state.
     * <p/>
     * Subclasses must override this in order to handle any enter logic.
     *
     * @param trigger The RestrictionTrigger that caused this state to be entered.  Guaranteed to be non null.
     */
    protected abstract void stateEnter(@Nonnull final RestrictionTrigger trigger);

    /**
     * Handles any clean up work that should be done as the state is exiting.
     * <p/>
     * This by default does nothing, as most states will not have to override this call.
     *
     * @param trigger The RestrictionTrigger that caused this state to be exited.  Guaranteed to be non null.
     */
    protected void stateExit(@Nonnull final RestrictionTrigger trigger) {
        // Do nothing by default.
    }

    /** All states must have a StateType defined to be used when trgigers are sent to them. */
    public static enum StateType {
        INITIAL,
        GETASINDETAILS,
        HAVE_ITEM,
        KFT,
        EXTERNAL,
        PCON_LAUNCH,
        PCON_REPAIR,
        DEVICE_PCON_CHECK,
        WEB_PCON_CHECK,
        FINISHED,
        ERRORDIALOG
    }
}
