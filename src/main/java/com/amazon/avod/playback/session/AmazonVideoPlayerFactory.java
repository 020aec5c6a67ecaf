/*
 * Builds the player objects for a playback session. Each call reads the session's
 * PlaybackSessionResources and combines them with per-player helpers created fresh and with
 * process-wide configuration singletons. The injected constructor derives a
 * DiagnosticsControllerProvider from the shared media context, while a second constructor accepts
 * that provider directly for tests; both end with the same three null-checked fields.
 * newAmazonVideoPlayer produces an AmazonVideoPlayer, and the deprecated
 * newSmoothStreamingVideoPlayer wires the same inputs into a SmoothStreamingVideoPlayer.
 */
package com.amazon.avod.playback.session;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsControllerProvider;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scoped to one instance per injector component, so the diagnostics provider, lock factory and
 * shared context below are shared by every player it creates.
 */
@Singleton
public class AmazonVideoPlayerFactory {
    private final DiagnosticsControllerProvider mDiagControllerFactory;
    private final PowerManagementLockFactory mLockFactory;
    private final MediaSystemSharedContext mSharedContext;

    @Inject
    AmazonVideoPlayerFactory(
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final PowerManagementLockFactory powerManagementLockFactory) {
        // Delegates so that all null checks live in one constructor. The diagnostics provider is
        // built from the app context and device configuration of the same shared context that is
        // also stored.
        this(new DiagnosticsControllerProvider(
                sharedContext.getAppContext(), sharedContext.getDeviceConfiguration()),
                powerManagementLockFactory, sharedContext);
    }

    @VisibleForTesting
    AmazonVideoPlayerFactory(
            @Nonnull final DiagnosticsControllerProvider diagnosticsControllerProvider,
            @Nonnull final PowerManagementLockFactory powerManagementLockFactory,
            @Nonnull final MediaSystemSharedContext sharedContext) {
        mDiagControllerFactory = Preconditions.checkNotNull(diagnosticsControllerProvider, "diagnosticsControllerProvider");
        mLockFactory = Preconditions.checkNotNull(powerManagementLockFactory, "powerManagementLockFactory");
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
    }

    public AmazonVideoPlayer newAmazonVideoPlayer(
            @Nonnull final PlaybackSession playbackSession, @Nonnull final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(playbackSession, "playbackSession");

        final PlaybackSessionResources resources = playbackSession.getResources();

        // Each player gets its own PlaybackListenerProxy, TimelineUtils, LiveWindowDuration and
        // HighFrameRatePlayerPerformanceEvaluator, plus a new DiagnosticsController bound to the
        // session's data collector, so these helpers are not shared between players. The config
        // objects and the metric reporter come from getInstance and are shared. The event
        // transport from the resources feeds both the player and the frame-rate evaluator.
        return new AmazonVideoPlayer(
                videoSpecification,
                resources.getContentUrlPolicyManager(),
                resources.getDrmSystem(),
                resources.getPlaybackEventTransport(),
                new PlaybackListenerProxy(),
                mDiagControllerFactory.newController(resources.getDataCollector()),
                playbackSession,
                mLockFactory,
                resources.getEventReporter(),
                new TimelineUtils(),
                DeviceRebootErrorConfig.getInstance(),
                new LiveWindowDuration(),
                PlaybackZoomConfig.getInstance(),
                PlayerRestartConfig.getInstance(),
                mSharedContext.getDeviceConfiguration(),
                playbackSession.getResources().getMediaEventReportersMain(),
                new HighFrameRatePlayerPerformanceEvaluator(resources.getPlaybackEventTransport()),
                PlaybackPmetMetricReporter.getInstance());
    }

    @Deprecated
    public SmoothStreamingVideoPlayer newSmoothStreamingVideoPlayer(
            @Nonnull final PlaybackSession playbackSession, final VideoSpecification videoSpecification) {
        Preconditions.checkNotNull(playbackSession, "playbackSession");

        final PlaybackListenerProxy playbackListenerProxy = new PlaybackListenerProxy();
        final LiveWindowDuration liveWindowDuration = new LiveWindowDuration();
        // Fully qualified because the unqualified TimelineUtils used in newAmazonVideoPlayer
        // resolves to the class in this package, a different type from the smoothstream one this
        // player takes.
        final com.amazon.avod.playback.smoothstream.TimelineUtils timelineUtils =
                new com.amazon.avod.playback.smoothstream.TimelineUtils();

        final PlaybackSessionResources resources = playbackSession.getResources();
        final DiagnosticDataCollector diagnosticDataCollector = resources.getDataCollector();

        final DiagnosticsController controller = mDiagControllerFactory.newController(diagnosticDataCollector);

        // Arguments mirror newAmazonVideoPlayer except that the device configuration comes before
        // PlayerRestartConfig, matching this constructor's parameter order. Keep that order in
        // mind when editing either call.
        return new SmoothStreamingVideoPlayer(
                videoSpecification,
                resources.getContentUrlPolicyManager(),
                resources.getDrmSystem(),
                resources.getPlaybackEventTransport(),
                playbackListenerProxy,
                controller,
                playbackSession,
                mLockFactory,
                resources.getEventReporter(),
                timelineUtils,
                DeviceRebootErrorConfig.getInstance(),
                liveWindowDuration,
                PlaybackZoomConfig.getInstance(),
                mSharedContext.getDeviceConfiguration(),
                PlayerRestartConfig.getInstance(),
                playbackSession.getResources().getMediaEventReportersMain(),
                new HighFrameRatePlayerPerformanceEvaluator(resources.getPlaybackEventTransport()),
                PlaybackPmetMetricReporter.getInstance());
    }
}
