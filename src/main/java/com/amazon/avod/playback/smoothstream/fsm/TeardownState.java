package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This is an implementation of a Teardown state: it closes the playback engine and the content
 * session, and lets downloads go on again. Entered with a {@link Triggers.Restart} it first tells the
 * listeners that a restart begins; entered with a {@link Triggers.TearDown} it also shuts down the
 * data collector. Either way it ends by going back to idle.
 */
@Deprecated
class TeardownState extends PlayerLifecycleState {

    TeardownState(@Nonnull final PlayerLifecycleStateMachine stateMachine,
                  @Nonnull final PlaybackSessionResources playbackSessionResources,
                  @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(stateMachine, PlayerLifecycleState.Type.TEARDOWN, playbackSessionResources, playbackSessionContext);
    }

    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        DLog.logf("Closing playback session on %s.", trigger.getType());

        final boolean shouldRetainReusableComponents;
        if (trigger instanceof Triggers.Restart) {
            postRestartBegin((Triggers.Restart) trigger);
            shouldRetainReusableComponents = false;
        } else {
            Preconditions.checkArgument(trigger instanceof Triggers.TearDown, "trigger must be a Restart or a TearDown");
            shouldRetainReusableComponents = ((Triggers.TearDown) trigger).shouldRetainReusableComponents();
            mPlaybackSessionResources.getDataCollector().shutdown();
        }

        // The content event adapter is shut down before the engine is closed.
        mPlaybackSessionResources.getContentEventAdapter().shutdown();
        final VideoPlaybackEngine playbackEngine = mPlaybackSessionContext.getPlaybackEngine();
        if (playbackEngine != null) {
            final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
            playbackEngine.close(shouldRetainReusableComponents,
                    videoSpecification != null && videoSpecification.isLiveStream());
        }

        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        if (contentSession != null) {
            contentSession.end(false);
        }
        mPlaybackSessionResources.getEventReporter().releaseAll();

        // Resume any downloads paused for this playback and lift the background restriction.
        final PauseToken token = mPlaybackSessionContext.getDownloadsPausedToken();
        if (token != null) {
            mPlaybackSessionResources.getDownloadManager().resume(token);
        }
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(false);

        doTrigger(Triggers.TEARDOWN_COMPLETE_TRIGGER);
    }

    /**
     * Posts the {@link RestartBeginEvent} describing the audio selection of the session being replaced.
     * Nothing is posted while no content session was prepared yet.
     */
    private void postRestartBegin(@Nonnull final Triggers.Restart restart) {
        final ContentSession currentSession = mPlaybackSessionContext.getContentSession();
        final VideoSpecification currentVideoSpec = mPlaybackSessionContext.getVideoSpec();
        if (currentSession == null || currentVideoSpec == null) {
            DLog.warnf("Restarting before a content session was prepared");
            return;
        }
        final StreamSelections currentSelections = currentSession.getContext().getStreamSelections();
        final StreamIndex streamIndex = currentSelections.getAudioStream();
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new RestartBeginEvent(
                currentVideoSpec,
                restart.newSpec,
                MoreObjects.firstNonNull(streamIndex.getLanguage(), "unknown"),
                streamIndex.getFourCC(),
                currentSelections.getStartAudioQualityLevel().getBitrate(),
                currentSelections.getSelectionParams(),
                restart.mCause));
    }
}
