/*
 * Idle lifecycle state. Entering it does nothing, and leaving it only rejects a null trigger with
 * NullPointerException, so it adds no setup or teardown of its own to the state machine.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This is an implementation of an Idle state.
 */
@Deprecated
public class IdleState extends PlayerLifecycleState {

    public IdleState(@Nonnull final PlayerLifecycleStateMachine stateMachine,
               @Nonnull final PlaybackSessionResources playbackSessionResources,
               @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(stateMachine, PlayerLifecycleState.Type.IDLE, playbackSessionResources, playbackSessionContext);
    }

    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {

    }

    @Override
    public void exit(@Nonnull final Trigger<Triggers.Type> trigger) {
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");
    }
}
