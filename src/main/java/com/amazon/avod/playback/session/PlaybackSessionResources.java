/*
 * Gives a playback session its collaborators through getters. Every getter is marked non-null.
 * They cover factories for content sessions, engines and ad plans, DRM and licensing, downloads,
 * event transports and reporters, profilers, monitors and configuration. The workflow tasks only
 * read collaborators from it. Whatever those tasks decide, they write to the session context
 * instead.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * The resources that one playback session builds and releases: content session, renderer, player engine and their helpers.
 */
public interface PlaybackSessionResources {
    @Nonnull
    AdEventTransport getAdEventBus();

    @Nonnull
    AdPlanFactory getAdPlanFactory();

    @Nonnull
    AdUriProxy getAdUriProxy();

    @Nonnull
    SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter();

    @Nonnull
    VideoCacheManager getCacheManager();

    @Nonnull
    SmoothStreamingContentEventAdapter getContentEventAdapter();

    @Nonnull
    ContentManagementEventBus getContentManagementEventBus();

    @Nonnull
    ContentSessionFactory getContentSessionFactory();

    @Nonnull
    AVODContentUrlPolicyManager getContentUrlPolicyManager();

    @Nonnull
    DiagnosticDataCollector getDataCollector();

    /**
     * PrepareLicense calls onPlaybackLicenseError here when DRM licensing fails while a download
     * plays.
     */
    @Nonnull
    UserDownloadManager getDownloadManager();

    @Nonnull
    DownloadService getDownloadService();

    @Nonnull
    BaseDrmSystem getDrmSystem();

    @Nonnull
    SmoothStreamingVideoPresentationEventReporter getEventReporter();

    @Nonnull
    ExecutorService getExecutor();

    @Nonnull
    AndroidIdentity getIdentity();

    /**
     * doLicensing takes the content session, account id, DRM scheme, renderer scheme type and
     * previous offline key id, and returns the key id that PrepareLicense stores.
     */
    @Nonnull
    DrmLicenseAcquirer getLicenseAcquirer();

    @Nonnull
    LifecycleProfiler getLifecycleProfiler();

    @Nonnull
    LiveWindowDuration getLiveWindowDuration();

    @Nonnull
    PlaybackMediaEventReporters getMediaEventReportersAd();

    @Nonnull
    PlaybackMediaEventReporters getMediaEventReportersMain();

    /**
     * PrepareRenderScheme reads the OMX and MediaCodec-MediaDrm force flags, and PrepareDRMScheme
     * reads the Widevine and MediaCodec-MediaDrm flags. Each flag only acts on TNF content.
     */
    @Nonnull
    PlaybackConfig getPlaybackConfig();

    @Nonnull
    PlaybackEventTransport getPlaybackEventTransport();

    @Nonnull
    PlaybackHealthServiceController getPlaybackHealthServiceController();

    @Nonnull
    PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory();

    @Nonnull
    PlaybackSessionFailureManager getPlaybackSessionFailureManager();

    @Nonnull
    PlaybackSupportEvaluator getPlaybackSupportEvaluator();

    @Nonnull
    PmetAcquisitionEventListener getPmetAcquisitionEventListener();

    @Nonnull
    MediaProfiler getProfiler();

    /**
     * The scheme tasks call getRendererScheme(requested, null), where requested may be null. The
     * resulting scheme type and its DRM framework's current scheme are their defaults.
     */
    @Nonnull
    RendererSchemeController getRendererSchemeController();

    @Nonnull
    SubtitlesEngine getSubtitlesEngine();

    @Nonnull
    TimelineMonitor getTimelineMonitor();

    @Nonnull
    VideoPlaybackEngineFactory getVideoPlaybackEngineFactory();

    /**
     * MainPlayerTriggeredOnPrepared calls onPrepared here with the context's data source when no
     * pre-roll plays first.
     */
    @Nonnull
    VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler();
}
