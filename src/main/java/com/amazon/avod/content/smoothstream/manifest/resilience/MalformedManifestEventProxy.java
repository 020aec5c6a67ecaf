/*
 * Listens on the content event bus between begin() and end() and re-posts two kinds of errors as
 * RetriableManifestDownloadErrorEvent, but only while the playback config allows a player restart
 * for manifest download failure. A retriable content error passes only when its error code is
 * MALFORMED_MANIFEST, while every stale manifest event passes. Each re-posted event carries the
 * last successful manifest download time most recently given to the setter, which stays 0 if the
 * setter is never called.
 */
package com.amazon.avod.content.smoothstream.manifest.resilience;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.event.RetriableManifestDownloadErrorEvent;
import com.amazon.avod.content.event.StaleManifestErrorEvent;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Converts malformed manifest {@link RetriableContentEventError}s and {@link StaleManifestErrorEvent}s
 * to {@link RetriableManifestDownloadErrorEvent}s when player restart for manifest download failure is allowed.
 */
public class MalformedManifestEventProxy {
    /**
     * The same bus is used to register this handler and to post the converted events.
     */
    private final ContentManagementEventBus mContentEventDispatcher;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    /**
     * Copied into every event posted after it is set; it holds 0 until
     * setLastSuccessfulManifestDownloadTimeNanos runs.
     */
    private long mLastSuccessfulManifestDownloadTimeNanos;

    public MalformedManifestEventProxy(@Nonnull final ContentManagementEventBus contentEventDispatcher,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig) {
        this.mContentEventDispatcher = Preconditions.checkNotNull(contentEventDispatcher, "contentEventDispatcher");
        this.mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
    }

    /**
     * Register to receive {@link RetriableContentEventError} consumed by this proxy.
     */
    public void begin() {
        // The @Subscribe methods below receive nothing until this runs; end() undoes it.
        mContentEventDispatcher.registerEventBusHandler(this);
    }

    public void end() {
        mContentEventDispatcher.unregisterEventBusHandler(this);
    }

    @Subscribe
    void handleRetriableContentEventError(@Nonnull RetriableContentEventError retriableContentEventError) {
        // Both checks are needed. Any other error code, or a config that disallows restart, posts
        // nothing. The config is read on each event, so a change takes effect on the next error.
        if (retriableContentEventError.getException().getErrorCode().equals(ContentException.ContentError.MALFORMED_MANIFEST)
                && mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            DLog.warnf("Proxying MALFORMED_MANIFEST"
                            + "as RetriableManifestDownloadErrorEvent, retry %d",
                    retriableContentEventError.getRetryCount());
            DLog.warnf("posting retriable manifest download failure and it may cause session restart");
            // Content, session type, exception, retry count and elapsed time are copied one for
            // one, and the stored download time is added.
            mContentEventDispatcher.postEvent(new RetriableManifestDownloadErrorEvent(
                    retriableContentEventError.getContent(), retriableContentEventError.getSessionType(),
                    retriableContentEventError.getException(), retriableContentEventError.getRetryCount(),
                    retriableContentEventError.getElapsedNanos(), mLastSuccessfulManifestDownloadTimeNanos));
        }
    }

    @Subscribe
    void handleStaleManifestErrorEvent(@Nonnull final StaleManifestErrorEvent staleManifestErrorEvent) {
        // There is no error code check here, so every stale manifest event is converted while
        // restart is allowed.
        if (mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            DLog.warnf("Proxying LIVE_STALE_MANIFEST"
                    + " as RetriableManifestDownloadErrorEvent");
            DLog.warnf("posting retriable manifest download failure and it may cause session restart");
            // The consecutive stale manifest count fills the retry count slot, and the stale
            // event's elapsed time fills the elapsed slot.
            mContentEventDispatcher.postEvent(new RetriableManifestDownloadErrorEvent(
                    staleManifestErrorEvent.getContent(), staleManifestErrorEvent.getSessionType(),
                    staleManifestErrorEvent.getException(), staleManifestErrorEvent.getConsecutiveStaleManifestCount(),
                    staleManifestErrorEvent.getElapsedTimeInNanos(), mLastSuccessfulManifestDownloadTimeNanos));
        }
    }

    /**
     * Only events posted after this call carry the new value; events already posted keep the old
     * one.
     */
    public void setLastSuccessfulManifestDownloadTimeNanos(final long lastSuccessfulManifestDownloadTimeNanos) {
        this.mLastSuccessfulManifestDownloadTimeNanos = lastSuccessfulManifestDownloadTimeNanos;
    }
}
