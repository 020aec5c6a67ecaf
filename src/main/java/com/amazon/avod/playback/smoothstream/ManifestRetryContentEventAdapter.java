package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * A mapper for {@link ContentEvent}s to {@link PlaybackEvent}s.
 */
public class ManifestRetryContentEventAdapter {
    /**
     * -1 marks that no fullness event has arrived yet; a reported fullness of exactly -1 would
     * read as unset.
     */
    private static final long INVALID_BUFFER_FULLNESS = -1;

    /**
     * Event transport for posting {@link PlaybackEvent}s.
     */
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * Latest buffer fullness in nanoseconds, updated whenever a new buffer fullness event arrives.
     */
    private long mBufferFullnessInNanos;

    /**
     * Accessor for {@link SmoothStreamingPlaybackConfig}.
     */
    private final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Creates a new {@link ManifestRetryContentEventAdapter}.
     *
     * @param eventTransport the {@link PlaybackEventTransport} to use for posting {@link PlaybackEvent}s.
     */
    ManifestRetryContentEventAdapter(final @Nonnull PlaybackEventTransport eventTransport) {
        this(eventTransport, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    @VisibleForTesting
    /* package */ ManifestRetryContentEventAdapter(final @Nonnull PlaybackEventTransport eventTransport,
                                                   final @Nonnull SmoothStreamingPlaybackConfig config) {
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mConfig = Preconditions.checkNotNull(config, "config");
        // Errors that arrive before the first fullness event are only logged.
        mBufferFullnessInNanos = INVALID_BUFFER_FULLNESS;
    }

    /**
     * Records the latest buffer fullness.
     * @param contentEventBufferFullnessChanged the {@link ContentEventBufferFullnessChanged} event
     */
    @Subscribe
    public void handleContentEventBufferFullnessChanged(final @Nonnull ContentEventBufferFullnessChanged contentEventBufferFullnessChanged) {
        mBufferFullnessInNanos = contentEventBufferFullnessChanged.getBufferFullnessInNanos();
    }

    /**
     * Handles a {@link RetriableManifestDownloadErrorEvent}. If the time spent retrying plus the predicted time for a new
     * try reaches the buffer fullness, the manifest retry is abandoned and a player restart is requested.
     * @param event the manifest download error event
     */
    @Subscribe
    public void handleRetriableManifestDownloadEventError(final @Nonnull RetriableManifestDownloadErrorEvent event) {
        // Without a fullness value the error is logged and ignored, and no restart is requested.
        if (mBufferFullnessInNanos == INVALID_BUFFER_FULLNESS) {
            DLog.warnf("Unable to handle RetriableManifestDownloadError; bufferFullness is not yet updated");
        } else {
            final long timeUntilBufferingNanos = mBufferFullnessInNanos;
            final long timeSpentInRetryNanos = event.getElapsedNanos();
            // This is an upper estimate: the last download time plus the maximum retry backoff,
            // both in nanoseconds.
            final long timePredictedForNewTryNanos = event.getLastSuccessfulManifestDownloadTimeNanos()
                    + mConfig.getManifestDownloadRetryMaxBackoffMillis().getTotalNanoSeconds(); // upper estimate
            DLog.logf("timeSpentInRetryNanos %d, timePredictedForNewTryNanos %d, timeUntilBufferingNanos %d",
                    timeSpentInRetryNanos,
                    timePredictedForNewTryNanos,
                    timeUntilBufferingNanos);

            // The player restarts once time spent retrying plus the next try would use up the
            // buffer. Example: 10 s buffered, 4 s spent, and 1 s last download plus 5 s backoff
            // gives 6 + 4 - 10 = 0, so it restarts; with 11 s buffered the result is -1 and
            // retrying continues.
            final long timeUntilTerminationNanos = timePredictedForNewTryNanos
                    + timeSpentInRetryNanos
                    - timeUntilBufferingNanos;
            if (timeUntilTerminationNanos >= 0L) {
                DLog.warnf("Restart player on RetriableManifestDownloadError");
                // The value is reset so later errors wait for a fresh fullness instead of
                // restarting again on the stale one.
                mBufferFullnessInNanos = INVALID_BUFFER_FULLNESS;
                postPlayerRestartEvent(event);
            } else {
                DLog.warnf("Recorded RetriableManifestDownloadError; within front buffer fullness threshold; continue");
            }
        }
    }

    /**
     * Constructs a player restart event from a {@link RetriableManifestDownloadErrorEvent} and posts it.
     * @param event event to build the restart event with.
     */
    @VisibleForTesting
    /* package */ void postPlayerRestartEvent(final @Nonnull RetriableManifestDownloadErrorEvent event) {
        // Only the exception message is carried into the restart event.
        final PlaybackRestartEvent restartEvent = PlaybackRestartEvent.newManifestDownloadFailedRestartPlayerEvent(event.getException().getMessage());
        mPlaybackEventTransport.postEvent(restartEvent);
    }

    /* package */ @VisibleForTesting
    enum EventTrackerCreationStatus {
        SUCCESS,
        FAILURE
    }
}
