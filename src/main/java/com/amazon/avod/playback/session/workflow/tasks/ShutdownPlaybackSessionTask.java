package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends {@link BasicTeardownTask} to provide
 * "the rest" (i.e. non-playback engine related resources) of playback tear-down.
 */
public class ShutdownPlaybackSessionTask extends BasicTeardownTask {

    /**
     * Constructs a new ShutdownPlaybackSessionTask.
     *
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     * @param playbackSessionResources
     *  Resource container for a playback session.
     * @param playbackSessionContext
     *  Context information container for a playback session.
     * @param shouldTerminateContentSession
     *  Whether the content session should be terminated.
     * @param terminationCause
     *  Indication of why the session was terminated, if exceptionally so.
     */
    public ShutdownPlaybackSessionTask(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback,
            final @Nonnull PlaybackSessionResources playbackSessionResources,
            final @Nonnull PlaybackSessionContext playbackSessionContext,
            final boolean shouldTerminateContentSession,
            final @Nullable MediaException terminationCause) {
        super(eventBus, exceptionCallback, playbackSessionResources,
                playbackSessionContext, shouldTerminateContentSession, terminationCause);
    }

    /**
     * Checks to see if there was an exception reported that caused this playback session
     * to fail.
     */
    private void handleTerminationCause() {
        // A null cause means a normal shutdown; nothing is reported or evicted.
        if (mTerminationCause != null) {
            DLog.logf("Termination cause: %s", mTerminationCause);
            mPlaybackSessionResources.getPlaybackSessionFailureManager().notifyMediaException(
                    mTerminationCause, mPlaybackSessionContext.getRendererSchemeType());

            // The error code's string form must exactly match an entry in the configured license
            // failure list.
            if (mPlaybackSessionResources.getPlaybackConfig().getLicenseFailureErrorStrings()
                    .contains(mTerminationCause.getErrorCode().toString())) {
                final VideoCacheManager videoCacheManager = mPlaybackSessionResources.getCacheManager();
                final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();

                // Eviction only happens when a spec is set and the cache holds a record for it.
                if (videoSpecification != null && videoCacheManager.queryFor(videoSpecification) != null) {
                    /* A license failure makes the cached content unusable, so evict it. */
                    final String message = "Triggering eviction of cached content due to missing or expired key in license";
                    DLog.warnf(message);
                    videoCacheManager.evict(videoSpecification, "CacheEvictionLicenseError", message);
                }
            }
        }
    }

    @Override
    protected void executePostContentSessionTerminationTasks() throws MediaException {
        /* Terminate the PlaybackEventTransport and MediaEventReporter. */
        mPlaybackSessionResources.getPlaybackEventTransport().shutdown();
        mPlaybackSessionResources.getMediaEventReportersMain().terminate();

        /* Shutdown the DRM session. */
        if ((mPlaybackSessionContext.getDrmScheme() != null)
                && (mPlaybackSessionContext.getRendererSchemeType() != null)) {
            // Skipped when either the DRM scheme or the renderer type was never set on the
            // context.
            mPlaybackSessionResources.getDrmSystem().shutdownDrmSession(
                    mPlaybackSessionContext.getDrmScheme(),
                    mPlaybackSessionContext.getRendererSchemeType());
        }

        /*
         * Inform the live cache that playback of this live stream has terminated.
         */
        final VideoSpecification videoSpecification = mPlaybackSessionContext.getVideoSpec();
        // A null spec skips the live cache notice.
        if (videoSpecification != null && videoSpecification.isLiveStream()) {
            mPlaybackSessionResources.getCacheManager().getLiveCache().notifyPlaybackTerminated();
        }
    }

    /**
     * The cause is handled first, before the data collector and content session shut down, while
     * the spec and cache record are still in place.
     */
    @Override
    protected void executePreContentSessionTerminationTasks() throws MediaException {
        /*
         * Report the termination cause, if any, and evict the cached content
         * when it was a license failure.
         */
        handleTerminationCause();

        /* Shutdown the data collector. */
        mPlaybackSessionResources.getDataCollector().shutdown();
    }
}
