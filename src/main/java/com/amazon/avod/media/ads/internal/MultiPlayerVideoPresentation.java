/*
 * Presents ad-enabled playback by splitting work between a primary presentation, an ad player and
 * a playback manager. Ad plan access, listener registration, rendering settings, preparation and
 * ad skipping all go to the playback manager, while diagnostics, the reporter and the
 * specification come from the primary presentation. Callers get the ad player as the
 * presentation's player, not the primary's. Termination shuts the manager down first and then
 * either stops monitoring the primary player's timeline or shuts the whole timeline monitor down.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Wraps five collaborators that are null-checked once in the constructor and never reassigned, so
 * the delegating methods below need no null checks of their own.
 */
@Deprecated
public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {
    private final VideoPresentation mPrimaryPresentation;
    private final AdEnabledPlaybackManager mPlaybackManager;
    private final AdEnabledVideoPlayer mAdPlayer;
    private final String mOfferType;
    private final TimelineMonitor mTimelineMonitor;
    
    /**
     * Each checkNotNull throws NullPointerException carrying the given label; note that the
     * playback manager is reported as "manager".
     */
    public MultiPlayerVideoPresentation(@Nonnull final VideoPresentation primaryPresentation,
            @Nonnull final AdEnabledVideoPlayer adPlayer,
            @Nonnull final AdEnabledPlaybackManager playbackManager,
            @Nonnull final String offerType,
            @Nonnull final TimelineMonitor timelineMonitor) {
        mPrimaryPresentation = checkNotNull(primaryPresentation, "primaryPresentation");
        mPlaybackManager = checkNotNull(playbackManager, "manager");
        mAdPlayer = checkNotNull(adPlayer, "adPlayer");
        mOfferType = checkNotNull(offerType, "offerType");
        mTimelineMonitor = checkNotNull(timelineMonitor, "timelineMonitor");
    }
    
    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        // The listener is handed on without a local null check, unlike removal below, which checks
        // first.
        return mPlaybackManager.addAdPlanUpdateListener(listener);
    }
    
    @Override
    @Nonnull
    public AdPlan getAdPlan() {
        return mPlaybackManager.getPlan();
    }
    
    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mPrimaryPresentation.getDiagnosticsController();
    }
    
    @Override
    @Nonnull
    public String getOfferType() {
        return mOfferType;
    }
    
    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        // Returns the ad player rather than the primary presentation's player, so playback control
        // goes through the ad-enabled player; terminate still uses the primary's player for
        // timeline monitoring.
        return mAdPlayer;
    }
    
    @Override
    @Nullable
    public PlaybackEventReporter getReporter() {
        // May be null, because the primary presentation's reporter is passed through unchanged.
        return mPrimaryPresentation.getReporter();
    }
    
    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mPrimaryPresentation.getSpecification();
    }
    
    @Override
    public void prepareAsync() throws MediaException {
        // Preparation only initializes the playback manager; nothing here prepares the primary
        // presentation directly.
        mPlaybackManager.initialize();
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        checkNotNull(listener, "listener");
        
        return mPlaybackManager.removeAdPlanUpdateListener(listener);
    }
    
    @Override
    public void setAdEventListener(@Nullable final AdEnabledVideoEventListener listener) {
        mPlaybackManager.setAdEventListener(listener);
    }
    
    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        // Passes this wrapper, not the primary presentation, so events the manager raises name
        // this presentation as their source.
        mPlaybackManager.setPresentationEventListener(this, listener);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings primaryRenderingSettings) {
        checkNotNull(primaryRenderingSettings, "settings");
        // The single-argument overload forwards only primary settings and leaves ad rendering
        // settings to the manager.
        mPlaybackManager.setRenderingSettings(primaryRenderingSettings);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings primaryRenderingSettings,
                                     @Nonnull final VideoRenderingSettings adEnabledRenderingSettings) {
        checkNotNull(primaryRenderingSettings, "primaryRenderingSettings");
        checkNotNull(adEnabledRenderingSettings, "adEnabledRenderingSettings");
        mPlaybackManager.setRenderingSettings(primaryRenderingSettings, adEnabledRenderingSettings);
    }
    
    @Override
    public void skipCurrentAdBreak() {
        mPlaybackManager.skipCurrentAdBreak();
    }
    
    @Override
    public void skipCurrentAdClip() {
        mPlaybackManager.skipCurrentAdClip();
    }
    
    @Override
    public void terminate(final boolean immediate) {
        // The manager is shut down first and with the same immediate flag, before the timeline
        // monitor is touched.
        mPlaybackManager.shutdown(immediate);
        // Immediate termination only stops monitoring the primary player and keeps the monitor
        // itself alive; otherwise the monitor is shut down entirely.
        if (immediate) {
            mTimelineMonitor.stopMonitoring(mPrimaryPresentation.getPlayer());
        } else {
            mTimelineMonitor.shutdown();
        }
    }
}
