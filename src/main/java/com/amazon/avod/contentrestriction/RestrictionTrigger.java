package com.amazon.avod.contentrestriction;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A basic trigger that can be passed into the ContentRestrictionsStateMachine to influence state transitions.
 * <p/>
 * This Trigger offers very little in the way of added functionality, as our only goal is to eliminate
 * invalidly constructed or invalid states, so we just use this trigger as marker.
 */
public class RestrictionTrigger implements Trigger<RestrictionTrigger.Type> {

    /**
     * Never null, because both constructors check it. It is fixed for the life of the trigger.
     */
    private final Type mType;

    /**
     * Present only when the two-argument constructor is used. Of the factories here, only
     * showDialog does that.
     */
    private final Optional<MediaErrorCode> mErrorCode;

    /** Constructor for triggers without an error code. */
    RestrictionTrigger(@Nonnull final Type type) {
        mType = Preconditions.checkNotNull(type, "type");
        mErrorCode = Optional.absent();
    }

    /** Constructor for triggers with an error code. */
    RestrictionTrigger(@Nonnull final Type type, @Nonnull final MediaErrorCode errorCode) {
        mType = Preconditions.checkNotNull(type, "type");
        // Both arguments are checked, so a trigger built this way always carries an error code.
        mErrorCode = Optional.of(Preconditions.checkNotNull(errorCode, "errorCode"));
    }

    /** Creates a new CHILD_PROFILE_SUCCESS trigger. */
    public static @Nonnull RestrictionTrigger childProfilePass() {
        // Every factory builds a new instance on each call; none is cached.
        return new ChildProfileSuccess();
    }

    /** Creates a new EXTERNAL_CHECKS_SUCCESS trigger. */
    public static @Nonnull RestrictionTrigger externalCheckPass() {
        return new ExternalCheckSuccess();
    }

    /** Creates a new HAVE_METADATA.  */
    public static @Nonnull RestrictionTrigger haveMetadata() {
        return new HaveMetadata();
    }

    /** Creates a new MACHINE_FAILURE trigger. */
    public static @Nonnull RestrictionTrigger machineFailure() {
        return new MachineFailure();
    }

    /** Requests that the content restrictions FSM transition to a SUCCESSFUL state without checking child profile.*/
    public static @Nonnull RestrictionTrigger machineSuccessNoCheck() {
        // NO_CHECK and WITH_CHECK triggers differ only in their Type. Which path follows is
        // decided by the state that receives the trigger.
        return new MachineSuccessWithOutCheck();
    }

    /** Requests that the content restrictions FSM transition to a SUCCESSFUL state with checking child profile. */
    public static @Nonnull RestrictionTrigger machineSuccessWithCheck() {
        return new MachineSuccessWithCheck();
    }

    /** Creates a new FAILURE_ON_PIN_RETURN trigger. */
    public static @Nonnull RestrictionTrigger onPinFailure() {
        return new OnPinFailure();
    }

    /** Creates a new SUCCESS_ON_PIN_RETURN trigger. */
    public static @Nonnull RestrictionTrigger onPinSuccess() {
        return new OnPinSuccess();
    }

    /** Creates a new PERFORM_ON_DEVICE_CHECK trigger. */
    public static @Nonnull RestrictionTrigger performOnDeviceCheck() {
        return new OnDeviceCheck();
    }

    /** Creates a new PERFORM_WEB_CHECK trigger. */
    public static @Nonnull RestrictionTrigger performWebCheck() {
        return new WebCheck();
    }

    /** Creates a new PARENTAL_CONTROLS_REPAIR_REQUIRED trigger. */
    public static @Nonnull RestrictionTrigger repairParentalControls() {
        return new RepairParentalControls();
    }

    /** Creates a new SHOW_ERROR_DIALOG trigger. */
    public static @Nonnull RestrictionTrigger showDialog(@Nonnull final MediaErrorCode errorCode) {
        // A null errorCode throws NullPointerException here, so no SHOW_ERROR_DIALOG trigger is
        // built without a code.
        return new ShowDialog(errorCode);
    }

    /** Creates a new START trigger.  */
    public static @Nonnull RestrictionTrigger start() {
        return new Start();
    }

    /** Creates a new NEED_METADATA_UPDATE trigger.  */
    public static @Nonnull RestrictionTrigger updateMetadata() {
        return new UpdateMetadata();
    }

    /**
     * Absent for every trigger made by the factories except showDialog.
     */
    public @Nonnull Optional<MediaErrorCode> getErrorCode() {
        return mErrorCode;
    }

    @Override
    public Type getType() {
        return mType;
    }

    /** Triggers which require an error code. */
    private static class ShowDialog extends RestrictionTrigger {
        /** Creates a new ShowDialog trigger. Only call from within this class. */
        ShowDialog(@Nonnull final MediaErrorCode errorCode) {
            super(Type.SHOW_ERROR_DIALOG, errorCode);
        }
    }

    /** Triggers which do not require an error code. */
    private static class ChildProfileSuccess extends RestrictionTrigger {
        /** Creates a new ChildProfileSuccess trigger. Only call from within this class. */
        ChildProfileSuccess() { super(Type.CHILD_PROFILE_SUCCESS); }
    }

    /**
     * These private subclasses add nothing beyond their Type. RestrictionState logs the trigger's
     * getSimpleName(), so their names appear in the CRSM log lines.
     */
    private static class ExternalCheckSuccess extends RestrictionTrigger {
        /** Creates a new ExternalCheckSuccess trigger. Only call from within this class. */
        ExternalCheckSuccess() { super(Type.EXTERNAL_CHECKS_SUCCESS); }
    }

    private static class HaveMetadata extends RestrictionTrigger {
        /** Creates a new HaveMetadata. Only call from within this class. */
        HaveMetadata() { super(Type.HAVE_METADATA); }
    }

    private static class MachineFailure extends RestrictionTrigger {
        /** Creates a new MachineFailure. Only call from within this class. */
        MachineFailure() { super(Type.MACHINE_FAILURE); }
    }

    private static class MachineSuccessWithCheck extends RestrictionTrigger {
        /** Creates a new MachineSuccessWithCheck trigger. Only call from within this class. */
        MachineSuccessWithCheck() { super(Type.MACHINE_SUCCESS_WITH_CHECK); }
    }

    private static class MachineSuccessWithOutCheck extends RestrictionTrigger {
        /** Creates a new MachineSuccessWithOutCheck. Only call from within this class. */
        MachineSuccessWithOutCheck() { super(Type.MACHINE_SUCCESS_NO_CHECK); }
    }

    private static class OnDeviceCheck extends RestrictionTrigger {
        /** Creates a new OnDeviceCheck trigger. Only call from within this class. */
        OnDeviceCheck() { super(Type.PERFORM_ON_DEVICE_CHECK); }
    }

    private static class OnPinFailure extends RestrictionTrigger {
        /** Creates a new OnPinFailure. Only call from within this class. */
        OnPinFailure() { super(Type.FAILURE_ON_PIN_RETURN); }
    }

    private static class OnPinSuccess extends RestrictionTrigger {
        /** Creates a new OnPinSuccess. Only call from within this class. */
        OnPinSuccess() { super(Type.SUCCESS_ON_PIN_RETURN); }
    }

    private static class RepairParentalControls extends RestrictionTrigger {
        /** Creates a new RepairParentalControls. Only call from within this class. */
        RepairParentalControls() { super(Type.PARENTAL_CONTROLS_REPAIR_REQUIRED); }
    }

    private static class Start extends RestrictionTrigger {
        /** Creates a new Start. Only call from within this class. */
        Start() { super(Type.START); }
    }

    private static class UpdateMetadata extends RestrictionTrigger {
        /** Creates a new UpdateMetadata. Only call from within this class. */
        UpdateMetadata() { super(Type.NEED_METADATA_UPDATE); }
    }

    private static class WebCheck extends RestrictionTrigger {
        /** Creates a new WebCheck trigger. Only call from within this class. */
        WebCheck() { super(Type.PERFORM_WEB_CHECK); }
    }

    /**
     * Each value is produced by exactly one factory method and one private subclass above.
     */
    public static enum Type {
        START,
        SHOW_ERROR_DIALOG,
        PERFORM_ON_DEVICE_CHECK,
        PERFORM_WEB_CHECK,
        SUCCESS_ON_PIN_RETURN,
        FAILURE_ON_PIN_RETURN,
        HAVE_METADATA,
        CHILD_PROFILE_SUCCESS,
        EXTERNAL_CHECKS_SUCCESS,
        NEED_METADATA_UPDATE,
        MACHINE_SUCCESS_WITH_CHECK,
        MACHINE_SUCCESS_NO_CHECK,
        MACHINE_FAILURE,
        PARENTAL_CONTROLS_REPAIR_REQUIRED
    }
}
