package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * {@link BasicTeardownTask} implementation for the playback restart workflow.  Before the
 * content session termination step it posts a {@link RestartBeginEvent} describing the
 * current and the new {@link VideoSpecification}; it performs no further teardown.
 */
public class RestartPlaybackSessionTask extends BasicTeardownTask {

    private final VideoSpecification mNewVideoSpecification;
    private final PlaybackRestartEvent mCause;

    /**
     * Constructs a new RestartPlaybackSessionTask.
     * 
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     * @param playbackSessionResources
     *  Resource container for a playback session.
     * @param playbackSessionContext
     *  Context information container for a playback session.
     * @param newVideoSpecification
     *  The {@link VideoSpecification} under which the playback session should restart.
     * @param cause
     *  The cause of this restart request.
     */
    public RestartPlaybackSessionTask(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback,
            final @Nonnull PlaybackSessionResources playbackSessionResources,
            final @Nonnull PlaybackSessionContext playbackSessionContext,
            final @Nonnull VideoSpecification newVideoSpecification,
            final @Nonnull PlaybackRestartEvent cause) {
        // Passes false and null where ShutdownPlaybackSessionTask passes
        // shouldTerminateContentSession and terminationCause.
        super(eventBus, exceptionCallback, playbackSessionResources,
                playbackSessionContext, false, null);
        mNewVideoSpecification =
                Preconditions.checkNotNull(newVideoSpecification, "newVideoSpecification");
        mCause =
                Preconditions.checkNotNull(cause, "cause");
    }

    /**
     * Nothing runs after content session termination for a restart.
     */
    @Override
    protected void executePostContentSessionTerminationTasks() throws MediaException {
        /* This method is intentionally empty */
    }

    @Override
    protected void executePreContentSessionTerminationTasks() throws MediaException {
        // Both must still be set; a null throws NullPointerException and no restart event is
        // posted.
        final ContentSession currentSession = Preconditions.checkNotNull(
                mPlaybackSessionContext.getContentSession(), "contentSession");
        final VideoSpecification currentVideoSpec = Preconditions.checkNotNull(
                mPlaybackSessionContext.getVideoSpec(), "videoSpecification");

        /* Emit the RestartBeginEvent */
        final StreamSelections currentSelections = currentSession.getContext().getStreamSelections();
        final StreamIndex streamIndex = currentSelections.getAudioStream();
        // A missing language is reported as "unknown".
        final String language = MoreObjects.firstNonNull(streamIndex.getLanguage(), "unknown");

        // Built before termination so it describes the audio selection of the session being
        // replaced.
        final RestartBeginEvent restartBeginEvent = new RestartBeginEvent(
                        currentVideoSpec,
                        mNewVideoSpecification,
                        language,
                        streamIndex.getFourCC(),
                        currentSelections.getStartAudioQualityLevel().getBitrate(),
                        currentSelections.getSelectionParams(),
                        mCause);
        mPlaybackSessionResources.getPlaybackEventTransport().postEvent(restartBeginEvent);
    }
}
