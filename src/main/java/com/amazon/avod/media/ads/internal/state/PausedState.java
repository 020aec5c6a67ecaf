package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;

/**
 * The primary content is paused by the user. Play resumes it through the primary content state,
 * which restarts the player.
 */
public class PausedState extends AdEnabledPlaybackState {
    public PausedState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.PAUSED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        DLog.logf("Pausing primary content at %s ms", getContext().getPrimaryPlayer().getCurrentPosition());
        getContext().getPrimaryPlayer().pause();
    }
}
