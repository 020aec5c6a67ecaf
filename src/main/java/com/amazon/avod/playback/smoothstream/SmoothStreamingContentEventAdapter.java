/*
 * Subscribes to content-layer events on an EventDispatcher and republishes player-facing events on
 * a PlaybackEventTransport. Session-start and frame-rate events each store one value, and a
 * metadata event is posted once both values are present. Close, fatal-error, fragment-message and
 * live-restart events are translated or forwarded as they arrive. initialize registers this
 * adapter, and the manifest retry adapter when the config allows it, then resets the per-session
 * state. shutdown unregisters both adapters.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ClosePlayerEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Configured to listen for content download events and raise player specific events.
 */
@NotThreadSafe
public class SmoothStreamingContentEventAdapter {
    private final PlaybackEventTransport mEventTransport;
    /**
     * Set by initialize; until then it stays null, which is why shutdown checks it.
     */
    private EventDispatcher mContentEventDispatcher;

    private ContentSessionContext mContext;
    private Double mContentFps;
    /**
     * Guards against posting metadata more than once between calls to initialize.
     */
    private boolean mHasPostedMetadataEvent;

    private final ManifestRetryContentEventAdapter mManifestRetryContentEventAdapter;
    private final @Nonnull SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    /**
     * @param eventTransport The transport to route the resulting playback events through
     */
    public SmoothStreamingContentEventAdapter(final @Nonnull PlaybackEventTransport eventTransport) {
        this(eventTransport, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    @VisibleForTesting
    SmoothStreamingContentEventAdapter(final @Nonnull PlaybackEventTransport eventTransport,
                                       final @Nonnull SmoothStreamingPlaybackConfig config) {
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(config, "playbackConfig");
        // Always created, but it only receives events if initialize registers it.
        mManifestRetryContentEventAdapter = new ManifestRetryContentEventAdapter(eventTransport);
    }

    private void trySendMetadataEvent() {
        // Order-independent: whichever of the session-start or fps events arrives second triggers
        // the post, and later events change nothing once the flag is set.
        if (!mHasPostedMetadataEvent && mContext != null && mContentFps != null) {
            // Takes the manifest video stream's sorted quality levels at that stream's current
            // consumption head.
            final com.amazon.avod.content.smoothstream.manifest.QualityLevel[] qualityLevels =
                    mContext.getManifest().getVideoStream().getSortedQualityLevels(
                            mContext.getState().getConsumptionHead(
                                    mContext.getManifest().getVideoStream().getIndex()));

            // Copies the levels into a video-typed array, and the cast fails with
            // ClassCastException if any level is not a VideoQualityLevel.
            final VideoQualityLevel[] castedVideoQualityLevels = new VideoQualityLevel[qualityLevels.length];
            for (int index = 0; index < qualityLevels.length; ++index) {
                castedVideoQualityLevels[index] = (VideoQualityLevel) qualityLevels[index];
            }

            mEventTransport.postEvent(new PlaybackMetadataAvailableEvent(
                    mContext.getAvailableResolutions(), mContentFps, castedVideoQualityLevels));

            // The flag is set only after a successful post, so an exception above leaves metadata
            // eligible for a later retry.
            mHasPostedMetadataEvent = true;
        }
    }

    @Subscribe
    public void handleClosePlayerEvent(@Nonnull final ClosePlayerEvent closePlayerEvent) {
        Preconditions.checkNotNull(closePlayerEvent, "closePlayerEvent");

        // Every close request is reported as a completion at time zero, with the true flag and no
        // extra detail.
        mEventTransport.postEvent(new PlaybackCompletedEvent(TimeSpan.ZERO, true, null));
    }

    @Subscribe
    public void handleContentEventSessionStarting(final ContentEventSessionStarting sessionStartingEvent) {
        // If the fps value arrived earlier, this call posts the metadata immediately.
        mContext = sessionStartingEvent.getContext();
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleContentFpsEvent(final ContentFpsEvent contentFpsEvent) {
        mContentFps = contentFpsEvent.getFramesPerSecond();
        trySendMetadataEvent();
    }

    @Subscribe
    public void handleFatalContentDownloadError(final FatalContentEventError e) {
        // The event is stamped with the current time, and the status code comes from the wrapped
        // exception, so that exception must be non-null.
        final FatalPlaybackErrorEvent event =
                new FatalPlaybackErrorEvent(
                        TimeSpan.now(),
                        e.getException(),
                        null,
                        e.getException().getStatusCode(),
                        e.getConsumptionId());

        mEventTransport.postEvent(event);
    }

    @Subscribe
    public void handleFragmentEventMessageEvent(@Nonnull final EventMessage event) {
        // Content event messages are forwarded to the playback transport unchanged.
        mEventTransport.postEvent(Preconditions.checkNotNull(event, "event"));
    }

    @Subscribe
    public void handleLiveStreamRestartEvent(@Nonnull final LiveStreamingRestartEvent liveStreamingRestartEvent) {
        Preconditions.checkNotNull(liveStreamingRestartEvent, "event");

        final PlaybackRestartEvent event;
        // Only types 1 and 3 are mapped; any other type throws and nothing is posted.
        switch (liveStreamingRestartEvent.getType()) {
            // origin failover
            case 1:
                // Failover restarts carry the new URL set, the URLs, the restart time, the
                // override flag and the session UUID.
                event = PlaybackRestartEvent.newLiveOriginFailoverEvent(
                        liveStreamingRestartEvent.getContentUrlSetId(),
                        liveStreamingRestartEvent.getAudioVideoUrls(),
                        liveStreamingRestartEvent.getRestartTimeMillis(),
                        liveStreamingRestartEvent.shouldOverridePreviousRestart(),
                        liveStreamingRestartEvent.getContentSessionUUID());
                break;
            // key rotation
            case 3:
                // A key rotation restart needs only the restart time.
                event = PlaybackRestartEvent.newLiveKeyRotationEvent(
                        liveStreamingRestartEvent.getRestartTimeMillis());
                break;
            default:
                throw new IllegalArgumentException(String.format("Invalid event type: %d",
                        liveStreamingRestartEvent.getType()));
        }

        mEventTransport.postEvent(event);
    }

    /**
     * Registers for content events and resets the per-session state.
     */
    public void initialize(final EventDispatcher contentEventDispatcher) {
        mContentEventDispatcher = contentEventDispatcher;
        mContentEventDispatcher.registerEventBusHandler(this);
        // The retry adapter listens for manifest failures only when the config permits player
        // restarts for them.
        if (mSmoothStreamingPlaybackConfig.isPlayerRestartForManifestDownloadFailureAllowed()) {
            mContentEventDispatcher.registerEventBusHandler(mManifestRetryContentEventAdapter);
        }

        // Clearing these fields lets a reused adapter post metadata again for the next session.
        this.mContext = null;
        this.mContentFps = null;
        this.mHasPostedMetadataEvent = false;
    }

    /**
     * Receive no further content events.
     */
    public void shutdown() {
        if (mContentEventDispatcher != null) {
            mContentEventDispatcher.unregisterEventBusHandler(this);
            // Both adapters are unregistered, even when the retry adapter was never registered.
            mContentEventDispatcher.unregisterEventBusHandler(mManifestRetryContentEventAdapter);
        }
    }
}
