/*
 * Creates and prepares the playback engine, with completion arriving later as an event. execute
 * builds the engine from the context's renderer and DRM schemes, stores it in the context,
 * configures it, registers this task on the playback event transport and starts content
 * preparation. onPreparedEvent then handles the PlaybackLoadedEvent: it marks the primary player
 * prepared, restricts the content session to buffered content, unregisters and reports success. A
 * flag guarded by one mutex is shared by execute, executeAbort and the handler, so once execute
 * has run, only the first of abort or the prepared event takes effect. The context must already
 * hold a VideoSpecification and a ContentSession.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Applies the resources specified in the {@link PlaybackSessionResources}
 * and {@link PlaybackSessionContext} to the newly constructed {@link VideoPlaybackEngine}.
 */
public class PreparePlayerEngine extends AsyncResponseBasedTask {

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Guards mIsStateActive; every read and write of the flag happens while holding this lock.
     */
    private final Object mStateMutex = new Object();
    /**
     * True from the start of execute until the prepared event or an abort clears it; false means
     * the handler ignores events.
     */
    private Boolean mIsStateActive = false;

    /**
     * Constructs a new PreparePlayerEngine task.
     * 
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     * @param playbackSessionResources
     *  Resource container for a playback session.
     * @param playbackSessionContext
     *  Context information container for a playback session.
     */
    public PreparePlayerEngine(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback,
            final @Nonnull PlaybackSessionResources playbackSessionResources,
            final @Nonnull PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources,
                "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext,
                "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        synchronized (mStateMutex) {
            // Set before the handler is registered, so a loaded event delivered on this same
            // thread during prepareContent still sees it as active, since Java monitors are
            // reentrant; an event from another thread waits for execute to release the lock.
            mIsStateActive = true;

            final VideoPlaybackEngine playbackEngine = mPlaybackSessionResources.getVideoPlaybackEngineFactory().createVideoPlaybackEngine(
                    mPlaybackSessionContext.getRendererSchemeType(),
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionResources.getMediaEventReportersMain().getPlaybackReporter(),
                    mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter());

            final PlaybackSessionContext playbackSessionContext = mPlaybackSessionContext;

            // The spec and content session must already be in the context; a null fails with a
            // NullPointerException naming the missing value.
            final VideoSpecification videoSpecification = Preconditions.checkNotNull(playbackSessionContext.getVideoSpec(),
                    "videoSpecification");
            final ContentSession session = Preconditions.checkNotNull(playbackSessionContext.getContentSession(),
                    "contentSession");

            // The engine is stored in the context before it is initialized and before content
            // preparation starts.
            playbackSessionContext.setPlaybackEngine(playbackEngine);
            // Uses the spec's audio format, which PreparePlaybackSession may already have reduced
            // to STEREO.
            playbackEngine.initialize(videoSpecification.getAudioFormat());
            playbackEngine.setSubtitlesEngine(mPlaybackSessionResources.getSubtitlesEngine());
            playbackEngine.setLifecycleProfiler(mPlaybackSessionResources.getLifecycleProfiler());

            // Registered before prepareContent so a PlaybackLoadedEvent posted during or after
            // preparation reaches onPreparedEvent.
            mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

            // Only starts preparation; the task stays incomplete until the loaded event arrives.
            playbackEngine.prepareContent(videoSpecification, session);

            /*
             * The flag stays set until the prepared event arrives or the task is aborted,
             * either of which unregisters the handler.
             */
        }
    }

    @Override
    public void executeAbort() {
        synchronized (mStateMutex) {

            // A no-op when execute has not run yet or the prepared event was already handled, so
            // the handler is never unregistered twice.
            if (mIsStateActive) {
                mIsStateActive = false;
                mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
            }
        }
    }

    @VisibleForTesting
    boolean getIsStateActive() {
        synchronized (mStateMutex) {
            return mIsStateActive;
        }
    }

    @Subscribe
    public void onPreparedEvent(final @Nonnull PlaybackLoadedEvent event) {
        synchronized (mStateMutex) {
            // Ignores events after an abort and any repeated loaded event once the first was
            // handled.
            if (!mIsStateActive) {
                return;
            }

            mIsStateActive = false;
            mPlaybackSessionContext.notifyPrimaryPlayerPrepared();

            /* Restrict playback to buffered content now that the player is prepared */
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            // Throws IllegalStateException if the content session was cleared from the context
            // while preparation ran.
            Preconditions.checkState(contentSession != null);
            contentSession.setPlaybackRestrictedToBufferedContent(true);

            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);

            // Success is reported only after the handler is unregistered, still inside the lock.
            notifyTaskSuccess();
        }
    }

    /**
     * Test hook for forcing the flag without running execute.
     */
    @VisibleForTesting
    void setIsStateActive(final boolean isActive) {
        synchronized (mStateMutex) {
            mIsStateActive = isActive;
        }
    }
}
