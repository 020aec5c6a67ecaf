package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;

/**
 * The parent of every state of a running ad-enabled playback: the shutdown and error transitions
 * registered on it apply to all of them.
 */
public class ActiveState extends AdEnabledPlaybackState {
    public ActiveState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.ACTIVE, context);
    }
}
