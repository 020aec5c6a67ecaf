package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.playback.event.PrerollCompleteEvent;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The primary content plays: it is shown and started, and the timeline is then watched for the next
 * ad break. Once the content has ended, entering this state completes it instead.
 */
public class PrimaryContentState extends AdEnabledPlaybackState {
    private final PlaybackEventTransport mPlaybackEventTransport;

    public PrimaryContentState(final AdPlaybackStateMachineContext context,
            @Nonnull final PlaybackEventTransport playbackEventTransport) {
        super(AdEnabledPlayerStateType.PRIMARY_CONTENT, context);
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdPlaybackStateMachineContext context = getContext();
        if (context.isPrimaryContentComplete()) {
            // Back from a post-roll break: the content is over.
            doTrigger(PlayerTriggers.COMPLETED);
            return;
        }

        final VideoPlayer primaryPlayer = context.getPrimaryPlayer();
        context.showPrimaryContent();
        if (context.isPrimaryContentStarted()) {
            // Resuming after an ad break or a pause: the time shown goes back to the content's.
            mPlaybackEventTransport.postEvent(new TimeDataChangeEvent(primaryPlayer.getCurrentPosition()));
        } else {
            // The pre-roll breaks are over: the session's workflow (ConsumePrerolls) goes on to start the content.
            mPlaybackEventTransport.postEvent(
                    new PrerollCompleteEvent(TimeSpan.fromMilliseconds(primaryPlayer.getCurrentPosition())));
        }
        context.setPrimaryContentStarted(true);
        primaryPlayer.start();

        doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT));
    }
}
