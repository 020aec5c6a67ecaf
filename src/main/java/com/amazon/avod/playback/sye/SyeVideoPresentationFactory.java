/*
 * Builds a Sye-backed VideoPresentation for live streams, returning null when the spec is not
 * live, the device does not qualify, no Sye CDN entries exist or no playback activity is showing.
 * When all checks pass, newVideoPresentation picks a CDN, fills a SyePlayerConfig from SyeConfig,
 * creates the ISyePlayer and registers holders and listeners on it. The same CDN selector,
 * timeline and track holders, view holder and one-thread executor are then handed to the
 * controller, player, reporters and presentation. Some steps close cycles and must follow
 * creation: the retry handler gets the player after createPlayer, and the lifecycle handler gets
 * the presentation last.
 */
package com.amazon.avod.playback.sye;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.internal.DisabledDiagnosticsController;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsConfig;
import com.amazon.avod.playback.sye.diagnostics.SyeDiagnosticsController;
import com.amazon.avod.playback.sye.listeners.AudioTracksHolder;
import com.amazon.avod.playback.sye.listeners.NotificationHandler;
import com.amazon.avod.playback.sye.listeners.SubtitleTracksHolder;
import com.amazon.avod.playback.sye.listeners.SyeErrorRetryHandler;
import com.amazon.avod.playback.sye.listeners.SyeEventForwarder;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.playback.sye.statistics.AloysiusStatisticsListener;
import com.amazon.avod.playback.sye.statistics.StatisticsListener;
import com.amazon.avod.playback.sye.statistics.StatisticsNotifier;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.util.SyeConfig;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyePlayerConfig;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * A factory to create a VideoPresentation instances.
 */
public class SyeVideoPresentationFactory implements VideoPresentationFactory {
    private final SyeAloysiusReporters.Factory mAloysiusReporterFactory;
    private final Context mContext;
    private final PlaybackActivityTracker mTracker;
    private final DiagnosticsConfig mDiagnosticsConfig;
    private final EventReporterFactory mQosReporterFactory;
    private final SyeAPIConfig mSyeAPIConfig;
    private final DeviceIdentity mDeviceIdentity;

    /**
     * Chosen when the selected CDN reports a DVR duration of -1; all four flags are false.
     */
    private static final TimeShiftPolicy NO_TIME_SHIFT_POLICY = new TimeShiftPolicy(false, false, false, false);
    /**
     * Chosen for any other DVR duration; all four flags are true.
     */
    private static final TimeShiftPolicy SEEK_ENABLED_TIME_SHIFT_POLICY = new TimeShiftPolicy(true, true, true, true);

    /** Constructor for dependency injection through Dagger. */
    @Inject
    public SyeVideoPresentationFactory(@Nonnull final SyeAloysiusReporters.Factory reporterFactory,
                                       @Nonnull final Context appContext,
                                       @Nonnull final EventReporterFactory qosReporterFactory) {
        // Fills the tracker, diagnostics config and device identity from their singletons and
        // creates a fresh SyeAPIConfig, then delegates to the full constructor.
        this(reporterFactory, appContext, PlaybackActivityTracker.getInstance(), DiagnosticsConfig.getInstance(), qosReporterFactory, new SyeAPIConfig(), DeviceProperties.getInstance());
    }

    /** Constructor for testing. */
    @VisibleForTesting
    SyeVideoPresentationFactory(@Nonnull final SyeAloysiusReporters.Factory reporterFactory,
                                @Nonnull final Context appContext,
                                @Nonnull final PlaybackActivityTracker tracker,
                                @Nonnull final DiagnosticsConfig diagnosticsConfig,
                                @Nonnull final EventReporterFactory qosReporterFactory,
                                @Nonnull final SyeAPIConfig syeAPIConfig,
                                @Nonnull final DeviceIdentity deviceIdentity) {
        // Each dependency is null-checked here, so a missing one fails at construction instead of
        // midway through player setup.
        mAloysiusReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
        mContext = Preconditions.checkNotNull(appContext, "context");
        mTracker = Preconditions.checkNotNull(tracker, "tracker");
        mDiagnosticsConfig = Preconditions.checkNotNull(diagnosticsConfig, "diagnosticsConfig");
        mQosReporterFactory = Preconditions.checkNotNull(qosReporterFactory, "qosReporterFactory");
        mSyeAPIConfig = Preconditions.checkNotNull(syeAPIConfig, "syeAPIConfig");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
    }

    @Override
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification spec,
                                                  @Nullable final File videoFile,
                                                  @Nonnull final VideoOptions videoOptions) {
        final VideoPresentation videoPresentation;
        // Non-live specs get null without touching device identity or the tracker.
        if (!spec.isLiveStream()) {
            videoPresentation = null;
        } else {
            // Blocks until device identity is ready, so the isThirdParty check below reads a
            // settled value.
            mDeviceIdentity.waitOnInitialized();
            // Only the combination gives null: a third-party device on API 23 falls back, while a
            // first-party device on API 23 or a third-party device on N or later continues.
            if (mDeviceIdentity.isThirdParty() && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Only fallback on third party devices.
                videoPresentation = null;
            } else {
                final List<Cdn> syeUrls = spec.getSyeUrls();
                // A null list and an empty list are treated alike, since a CDN must be selectable
                // below.
                if (syeUrls == null || syeUrls.isEmpty()) {
                    // Only fallback when uv return no sye url for live content.
                    videoPresentation = null;
                } else {
                    final Optional<Activity> currentActivity = mTracker.getCurrentActivity();
                    // The Sye player is created against an Activity, so without one the method
                    // logs and returns null.
                    if (!currentActivity.isPresent()) {
                        DLog.warnf("No playback activity found! Cannot create sye player, fallback to normal player");
                        videoPresentation = null;
                    } else {
                        // Runs on every successful call, before any Sye player object is built,
                        // using the application context rather than the activity.
                        SyeInitializer.setup(mContext.getApplicationContext(), mSyeAPIConfig);
                        final Activity activity = currentActivity.get();
                        // This selector is shared by the event forwarder, controller, player,
                        // statistics and diagnostics listeners, so all of them see the same CDN
                        // choice.
                        final SyeCdnSelector cdnSelector = SyeCdnSelector.fromSpecs(spec);
                        final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler = new VideoPlayerLifecyleEventHandler();

                        final PlaybackEventReporter qosReporter = mQosReporterFactory.newStandaloneEventReporter(videoOptions.getUserWatchSessionId());

                        // A single worker thread means retries, forwarded events and statistics
                        // polls scheduled here run one at a time; the presentation receives this
                        // executor.
                        final ScheduledThreadPoolExecutor executor = ScheduledExecutorBuilder.newBuilderFor(this, "SyeScheduledExecutor")
                                .withFixedThreadPoolSize(1)
                                .build();
                        final PlaybackEventTransport eventTransport = new PlaybackEventTransport();

                        final SyePlayerConfig syePlayerConfig = new SyePlayerConfig();
                        final SyeConfig syeConfig = SyeConfig.getInstance();
                        syePlayerConfig.setPreferredInitialBitrate(syeConfig.getPreferredStartBitrate());

                        final int delay = syeConfig.getPreferredDelayMillis();

                        // Only positive values override the server: 3000 enforces a 3000 ms delay,
                        // while 0 or a negative value leaves the server's delay in place.
                        if (delay > 0) {
                            syePlayerConfig.setPresentationDelayMillis(delay);
                            DLog.logf("Client enforces presentation delay to be %s millis", delay);
                        } else {
                            DLog.logf("Use server presentation delay");
                        }
                        syePlayerConfig.setContinuePlaybackInBackground(syeConfig.getContinuePlayInBackground());
                        syePlayerConfig.setLoadingStallHoldOffDurationMillis(syeConfig.getLoadingStallHoldOffDurationMillis());
                        syePlayerConfig.setPlayingStallHoldOffDurationMillis(syeConfig.getPlayingStallHoldOffDurationMillis());
                        syePlayerConfig.setPlayingStallThresholdMillis(syeConfig.getPlayingStallThresholdMillis());
                        syePlayerConfig.setStallPlayingThresholdMillis(syeConfig.getStallPlayingThresholdMillis());

                        // The CDN chosen here supplies the frontend URL and credential, and its
                        // DVR duration decides the time-shift policy below.
                        final SyeCdn syeCdn = cdnSelector.getCdn();

                        final SyeFrontend syeFrontend = new SyeFrontend(syeCdn.getUrl(), syeCdn.getCredential());
                        final SyeSystem syeSystem = new SyeSystem(syeFrontend);
                        DLog.logf("Selected Sye Cdn %s", syeCdn.getCdnName());

                        // The retry handler must exist before createPlayer, which takes it, so the
                        // player is injected into it right after creation.
                        final SyeErrorRetryHandler retryHandler = new SyeErrorRetryHandler(executor, syeConfig.getRetryIntervalMillis());

                        final ISyePlayer syePlayer = SyeAPI.createPlayer(syeSystem, syePlayerConfig, activity, retryHandler);
                        retryHandler.setSyePlayer(syePlayer);

                        // Add listener to hold the latest tracks info available
                        final AudioTracksHolder audioTracksHolder = new AudioTracksHolder();
                        // These holders keep the latest audio, video and subtitle tracks and
                        // timeline the player reports, for the controller and player to read
                        // later.
                        syePlayer.addListener(audioTracksHolder);
                        final VideoTracksHolder videoTracksHolder = new VideoTracksHolder();
                        syePlayer.addListener(videoTracksHolder);
                        final SubtitleTracksHolder subtitleTracksHolder = new SubtitleTracksHolder();
                        syePlayer.addListener(subtitleTracksHolder);
                        final SyeTimelineHolder syeTimelineHolder = new SyeTimelineHolder();
                        syePlayer.addListener(syeTimelineHolder);

                        final PlaybackListenerProxy proxy = new PlaybackListenerProxy();

                        // Reads the selector's current CDN again to get the URL set id used to
                        // build the media event reporters.
                        String urlSetId = cdnSelector.getCdn().getUrlSetId();

                        final PlaybackMediaEventReporters reporter = mAloysiusReporterFactory.create(eventTransport, urlSetId);
                        final SyeEventForwarder listener = new SyeEventForwarder(proxy, eventTransport, syeTimelineHolder, cdnSelector, executor, syeConfig, reporter);
                        // One forwarder implements several listener interfaces; each cast picks a
                        // different addListener overload so it is registered once per interface.
                        syePlayer.addListener((IStateChangeListener)listener);
                        syePlayer.addListener((IVideoTrackListener)listener);
                        syePlayer.addListener((IAudioTrackListener)listener);
                        syePlayer.addListener((ITeardownListener)listener);
                        syePlayer.addListener((IErrorListener)listener);
                        syePlayer.addListener((IEgressInfoListener)listener);

                        // Notifications are routed to the same proxy the forwarder and player use,
                        // tagged with the spec's VCID.
                        final NotificationHandler notificationHandler = new NotificationHandler(proxy, spec.getVCID());

                        syePlayer.addListener(notificationHandler);

                        final AloysiusReporterHolder aloysiusReporterHolder = new AloysiusReporterHolder();
                        // Only -1 disables time shifting; any other value, including 0, selects
                        // the seek-enabled policy.
                        final TimeShiftPolicy timeShiftPolicy = syeCdn.getDvrDurationMillis() != -1 ? SEEK_ENABLED_TIME_SHIFT_POLICY : NO_TIME_SHIFT_POLICY;

                        // Starts empty; the controller and player share it so views set by one are
                        // visible to the other.
                        final SyeViewHolder viewHolder = new SyeViewHolder();
                        // The bitrate filter reads from the same video tracks holder the player
                        // updates.
                        final SyePlaybackExperienceController playbackExperienceController = new SyePlaybackExperienceController(syePlayer, cdnSelector, aloysiusReporterHolder, audioTracksHolder,
                                videoTracksHolder, subtitleTracksHolder, viewHolder, syeTimelineHolder, timeShiftPolicy, new BitrateFilter(videoTracksHolder), syeConfig, activity);

                        final VideoPlayer videoPlayer = new SyeVideoPlayer(proxy, activity, syePlayer, syeTimelineHolder, viewHolder, playbackExperienceController, aloysiusReporterHolder, cdnSelector, syeConfig);
                        // The lifecycle handler listens on the player now but only learns its
                        // presentation at the end.
                        videoPlayer.addListener(videoPlayerLifecyleEventHandler);

                        // The reporter goes into the shared holder before initialize, and
                        // initialize needs both the player and controller, so it comes after both
                        // are built.
                        aloysiusReporterHolder.setMediaEventReporters(reporter);
                        reporter.initialize(videoPlayer, playbackExperienceController, ContentType.isLive(spec.getContentType()));

                        // Statistics from the player are polled on the shared executor and always
                        // feed the Aloysius listener.
                        final StatisticsNotifier statisticsNotifier = StatisticsNotifier.create(syePlayer, executor, syeConfig);
                        statisticsNotifier.addListener(new AloysiusStatisticsListener(eventTransport, cdnSelector));
                        DiagnosticsController diagnosticsController;
                        // Only when the diagnostics view is available does a
                        // SyeDiagnosticsController also receive statistics; otherwise a disabled
                        // controller is used.
                        if (mDiagnosticsConfig.isDiagnosticsViewAvailable()) {
                            SyeDiagnosticsController syeDiagnosticsController = new SyeDiagnosticsController(mContext, cdnSelector);
                            statisticsNotifier.addListener((StatisticsListener)syeDiagnosticsController);
                            diagnosticsController = syeDiagnosticsController;
                        } else {
                            diagnosticsController = new DisabledDiagnosticsController();
                        }
                        // The presentation takes ownership of the QoS reporter, diagnostics
                        // controller and executor.
                        videoPresentation = new SyeVideoPresentation(spec, videoPlayer, qosReporter, videoPlayerLifecyleEventHandler, diagnosticsController, executor);
                        // Closes the cycle between the lifecycle handler and the presentation it
                        // reports on.
                        videoPlayerLifecyleEventHandler.setPresentation(videoPresentation);
                    }
                }
            }
        }
        return videoPresentation;
    }
}
