package com.amazon.avod.media.ads.internal;

import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;

/**
 * The state machine of an ad-enabled playback: it moves between the primary content and the ad
 * breaks on the triggers of the players and of the user, and it listens to the presentations of
 * both.
 */
public abstract class AdPlaybackStateMachine extends BlockingStateMachine<PlayerStateType, PlayerTriggerType>
        implements AdEnabledPlaybackManager, VideoPresentationEventListener {
    protected AdPlaybackStateMachine(@Nonnull final String machineName) {
        super(machineName);
    }

    /**
     * @return the event reporter of the primary player.
     */
    @Nonnull
    public abstract PlaybackEventReporter getPrimaryPlayerEventReporter();

    /**
     * Pauses (during ad breaks) or resumes the cyclic reporting of the playback's media events.
     */
    public abstract void setCyclicReportingPaused(boolean paused);

    /**
     * Sets the rendering settings of the primary player only.
     */
    public abstract void setRenderingSettingsOnPrimaryPlayer(@Nonnull VideoRenderingSettings videoRenderingSettings);

    /**
     * Told when the presentation is terminated.
     */
    public abstract void onTerminated();
}
