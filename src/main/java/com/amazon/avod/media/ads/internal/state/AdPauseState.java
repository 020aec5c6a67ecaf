package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;

/**
 * The user paused while an ad clip played. The clip was left on the way here, so the primary
 * player is held paused as well, and nothing plays until the playback is set up anew.
 */
public class AdPauseState extends AdEnabledPlaybackState {
    public AdPauseState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_PAUSED, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        DLog.logf("Ad playback paused by %s", trigger);
        getContext().getPrimaryPlayer().pause();
    }
}
