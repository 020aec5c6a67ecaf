/*
 * Base player state for ad-enabled playback. It keeps a fixed state type and the shared ad
 * playback state machine context, and passes that context's state machine to the base class. Entry
 * and exit do nothing.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the boiler plate state that contains all the common code that is needed for the
 * various states of the ad playback.
 */
public class AdEnabledPlaybackState extends StateBase<PlayerStateType, PlayerTriggerType> {
    private final PlayerStateType mStateType;
    private final AdPlaybackStateMachineContext mContext;

    public AdEnabledPlaybackState(final PlayerStateType stateType, final AdPlaybackStateMachineContext context) {
        // The state machine is read from the context before the checks below run, so the context
        // must already be non-null here.
        super(context.getStateMachine());
        mStateType = Preconditions.checkNotNull(stateType);
        mContext = Preconditions.checkNotNull(context);
    }

    /**
     * Empty, so entering this state with any trigger has no side effect unless a subclass
     * overrides it.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
    }

    @Nullable
    protected String getConsumptionId() {
        // Returns null when the playback session context holds no content session, rather than
        // throwing.
        ContentSession contentSession = getContext().getPlaybackSessionContext().getContentSession();
        return (contentSession != null) ? contentSession.getConsumptionId() : null;
    }

    @Nonnull
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    /**
     * Always the type given at construction, which is final for this instance.
     */
    @Override
    public PlayerStateType getType() {
        return mStateType;
    }
}
