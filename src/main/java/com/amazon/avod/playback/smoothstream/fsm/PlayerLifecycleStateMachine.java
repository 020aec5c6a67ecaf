/*
 * Drives one playback session through the idle, preparing, active and teardown states of a
 * blocking state machine, and exposes it through the PlaybackSession interface. Each public call
 * (prepare, start, restart, terminate) becomes a trigger that runs on a one-thread executor, so
 * triggers are handled one at a time in the order they are queued. Shared session data lives in a
 * resources object and a context object that this class and every state receive. Termination shuts
 * the executor down, which makes any later trigger a silent no-op, and waits a bounded time for
 * queued triggers to finish. On termination it can also evict cached content after license
 * failures and force-release a held DRM lock.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.BlockingStateMachine;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class responsible for managing the main essential parts of media playback, i.e. creating and manipulating the blocking player
 * state machine. Essentially, this class is the glue between its states.
 */
@SuppressFBWarnings(
    value = "JLM_JSR166_UTILCONCURRENT_MONITORENTER",
    justification = "Findbugs don't want us to use synchronized with executor. But the implementation is correct, then we ignored."
)
@Deprecated
public class PlayerLifecycleStateMachine extends BlockingStateMachine<PlayerLifecycleState.Type, Triggers.Type>
        implements PlaybackSession {
    /**
     * Passed to the base state machine as its name.
     */
    private static final String EXECUTOR_NAME = "AIV.Player.PlayerLifecycleStateMachine";
    /**
     * Shared services such as the cache manager, DRM system, reporters and config; the same
     * instance is handed to each state.
     */
    private final PlaybackSessionResources mPlaybackSessionResources;
    /**
     * Mutable per-session data (video spec, content session, output settings, download); states
     * update it, and getters here read it back.
     */
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Runs triggers and doubles as the lock that orders trigger submission against termination;
     * once shut down, no new trigger is accepted.
     */
    private final ExecutorService mExecutor;
    /**
     * Upper bound terminate() waits for queued triggers; if exceeded, the DRM lock is
     * force-released.
     */
    private final long mTerminateTimeoutMillis;
    /**
     * Set by prepare() and reused by restart(), which has no download directory argument; null
     * until prepare() runs.
     */
    @Nullable
    private File mStoragePath;

    /**
     * Wires the four states together and starts the machine in idle; takes its collaborators
     * directly so they can be replaced.
     */
    @VisibleForTesting
    PlayerLifecycleStateMachine(
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext,
            @Nonnull final ExecutorService executor,
            final long terminateTimeoutMillis) {
        super(EXECUTOR_NAME);

        mPlaybackSessionResources = playbackSessionResources;
        mPlaybackSessionContext = playbackSessionContext;
        mExecutor = executor;
        mTerminateTimeoutMillis = terminateTimeoutMillis;

        // Every state gets the same machine, resources and context, so state changes made by one
        // are visible to the next.
        final IdleState idleState = new IdleState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final PreparingState preparingState = new PreparingState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final ActiveState activeState = new ActiveState(this, mPlaybackSessionResources, mPlaybackSessionContext);
        final TeardownState tearDownState = new TeardownState(this, mPlaybackSessionResources, mPlaybackSessionContext);

        // register FSM transitions

        setupState(idleState)
                .registerTransition(Triggers.Type.PREPARE, preparingState)
                .registerTransition(Triggers.Type.RESTART, tearDownState)
                .registerTransition(Triggers.Type.TEARDOWN, tearDownState);

        // Preparing only moves forward on ACTIVATE; PREPARE is not registered here, so a second
        // prepare while preparing has no transition.
        setupState(preparingState)
                .registerTransition(Triggers.Type.ACTIVATE, activeState)
                .registerTransition(Triggers.Type.RESTART, tearDownState)
                .registerTransition(Triggers.Type.TEARDOWN, tearDownState);

        // Active has no forward transition; it can only be left through teardown, either to
        // restart or to stop.
        setupState(activeState)
                .registerTransition(Triggers.Type.RESTART, tearDownState)
                .registerTransition(Triggers.Type.TEARDOWN, tearDownState);

        // TEARDOWN_COMPLETE is the only way back to idle, so restart and stop both pass through
        // teardown before a new prepare can take effect.
        setupState(tearDownState)
                .registerTransition(Triggers.Type.TEARDOWN_COMPLETE, idleState);

        // Transitions must all be registered before the machine starts, since starting enters idle
        // right away.
        start(idleState);
    }

    /**
     * Production constructor: bundles the collaborators into resources and context objects and
     * builds a dedicated one-thread executor, so triggers from this session never run
     * concurrently.
     */
    public PlayerLifecycleStateMachine(final ExecutorService executor,
                                final ContentSessionFactory contentSessionFactory,
                                final MediaProfiler mediaProfiler,
                                final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                final PlaybackEventTransport playbackEventTransport,
                                final DiagnosticDataCollector diagnosticDataCollector,
                                final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                final SmoothStreamingContentEventAdapter contentEventAdapter,
                                final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                final VideoCacheManager cacheManager,
                                final DownloadService downloadService,
                                final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                final PlaybackSupportEvaluator playbackSupportEvaluator,
                                final BaseDrmSystem drmSystem,
                                final PlaybackHealthServiceController healthServiceController,
                                final RendererSchemeController rendererSchemeController,
                                final SubtitlesEngine subtitlesEngine,
                                @Nonnull final LiveWindowDuration liveWindowDuration,
                                @Nonnull final VideoOptions videoOptions,
                                @Nonnull final PlaybackMediaEventReporters.Factory mediaEventReportersFactory,
                                @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                @Nonnull final TimelineMonitor timelineMonitor,
                                @Nonnull final AdEventTransport adEventTransport,
                                @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                @Nonnull final PlaybackConfig playbackConfig) {
        // The executor argument goes into the resources, not the trigger executor; triggers use
        // the single-thread pool built below, and the timeout comes from PlaybackConfig converted
        // to milliseconds.
        this(new PLSMBasedPlaybackSessionResources(executor,
                    contentSessionFactory,
                    mediaProfiler,
                    videoPlaybackEngineFactory,
                    playbackEventTransport,
                    diagnosticDataCollector,
                    bitrateChangeAdapter,
                    contentEventAdapter,
                    contentUrlPolicyManager,
                    cacheManager,
                    downloadService,
                    eventReporter,
                    playbackSupportEvaluator,
                    drmSystem,
                    healthServiceController,
                    rendererSchemeController,
                    subtitlesEngine,
                    LifecycleProfilerFactory.createLifecycleProfiler(),
                    liveWindowDuration,
                    timelineMonitor,
                    mediaEventReportersFactory,
                    contentManagementEventBus,
                    adEventTransport,
                    playbackSessionFailureManager,
                    new ConsumptionIdProvider()),
                new PLSMBasedPlaybackSessionContext(videoOptions, rendererSchemeController),
                ExecutorBuilder.newBuilderFor(PlayerLifecycleStateMachine.class)
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build(),
            playbackConfig.getPlayerLifecycleStateMachineTerminateTimeout().getTotalMilliseconds());
    }

    /**
     * Queues a trigger for the executor thread and returns at once; the calling thread never
     * blocks on state work unless terminate() holds the lock.
     */
    private void doTriggerAsync(@Nonnull final Trigger<Triggers.Type> trigger) {
        // Holding the executor's monitor makes the shutdown check and the submit atomic with
        // respect to terminate(), so execute() cannot be called after shutdown() and throw a
        // rejection.
        synchronized (mExecutor) {
            // After terminate() the trigger is dropped without error or log.
            if (!mExecutor.isShutdown()) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        doTrigger(trigger);
                    }
                });
            }
        }
    }

    /**
     * Force the release of a local DRM lock for the current video that is being played.
     * @param releaseReason The message to be displayed when this occurs.
     */
    private void forceReleaseDrmSystemLock(@Nonnull final String releaseReason) {
        // Does nothing unless DRM-busy recovery is enabled in config.
        final PlaybackConfig playbackConfig = mPlaybackSessionResources.getPlaybackConfig();
        // Every condition below must hold for a release: enabled flag, non-null spec, non-null and
        // active content session, and a non-null encryption header; otherwise the call returns
        // quietly.
        if (playbackConfig.isDrmSystemBusyRecoveryEnabled()) {
            try {
                //The session that we eventually want to release (and its consumption type).
                final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
                final ContentSession cSession = mPlaybackSessionContext.getContentSession();
                if (videoSpec != null && cSession != null && cSession.isActive()) {
                    final String encodedEncryptionHeader = cSession.getEncodedEncryptionHeader();
                    final DrmScheme drmScheme = mPlaybackSessionContext.getDrmScheme();
                    final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

                    // The header identifies the playback to shut down; without it there is nothing
                    // to release.
                    if (encodedEncryptionHeader != null) {
                        // A session with a download in context is treated as a download, for
                        // example an offline title yields Download and a streamed one Streaming.
                        final ConsumptionType consumptionType =
                                mPlaybackSessionContext.getDownload() == null ? ConsumptionType.Streaming : ConsumptionType.Download;
                        //Only unlock the DRM for the currently playing content
                        mPlaybackSessionResources.getDrmSystem().shutdownPlayback(videoSpec.getTitleId(),
                                encodedEncryptionHeader,
                                consumptionType,
                                drmScheme,
                                rendererSchemeType);

                        // The reason is both logged and reported as an Information QoS metric,
                        // only when the shutdown call returned normally.
                        DLog.warnf(releaseReason);
                        mPlaybackSessionResources.getEventReporter().getPlaybackReporter()
                                .reportMetric(QOSEventName.Information.toString(), "forceReleaseDrm", null, releaseReason, null);
                    }
                }
            } catch (final ContentException e) {
                // A ContentException from reading the header or shutting down is logged only; the
                // caller (terminate) continues.
                DLog.warnf("Failed to release the drm system lock because of %s.", e);
            }
        }
    }

    /**
     * Runs under the executor lock during terminate(), before the executor shuts down; a null
     * cause does nothing.
     */
    private void handleTerminationCause(@Nullable final MediaException terminationCause) {
        if (terminationCause != null) {
            DLog.logf("Termination cause: %s", terminationCause);
            // report MediaException
            mPlaybackSessionResources.getPlaybackSessionFailureManager().notifyMediaException(terminationCause, mPlaybackSessionContext.getRendererSchemeType());

            final PlaybackConfig config = mPlaybackSessionResources.getPlaybackConfig();
            // The error code's string form is matched against configured license failure codes; a
            // match means the cached copy may hold an unusable key.
            if (config.getLicenseFailureErrorStrings().contains(terminationCause.getErrorCode().toString())) {
                // if we met key not found error, trigger a cache eviction
                final VideoCacheManager cacheManager = mPlaybackSessionResources.getCacheManager();
                final VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
                // Without a video spec there is nothing to evict, and returning here also skips
                // the busy-lock check below for this cause.
                if (videoSpec == null) {
                    return;
                }
                // Eviction only happens when the cache actually holds content for this spec.
                if (cacheManager.queryFor(videoSpec) != null) {
                    final String reason = "Triggering eviction of cached content due to missing or expired key in " +
                            "license";
                    DLog.warnf(reason);
                    cacheManager.evict(videoSpec, "CacheEvictionLicenseError", reason);
                }
            }

            // Compared by enum constant name, so any error code enum whose constant is named
            // AIV_DRM_FRAMEWORK_BUSY triggers the forced release, whatever enum type it belongs
            // to.
            if (((Enum<?>) terminationCause.getErrorCode()).name().equals(LicenseError.AIV_DRM_FRAMEWORK_BUSY.name())) {
                forceReleaseDrmSystemLock("Force released the drm lock because " + LicenseError.AIV_DRM_FRAMEWORK_BUSY.name() + " caused the session to terminate.");
            }
        }
    }

    /**
     * Getters below read straight from resources or context, so they reflect whatever the states
     * last stored, including null before prepare.
     */
    @Override
    @Nullable
    public VideoCacheManager getCacheManager() {
        return mPlaybackSessionResources.getCacheManager();
    }

    @Override
    @Nullable
    public ContentSession getContentSession() {
        return mPlaybackSessionContext.getContentSession();
    }

    @Override
    @Nonnull
    public PlaybackSessionContext getContext() {
        return mPlaybackSessionContext;
    }

    @Override
    @Nullable
    public PlaybackDataSource getDataSource() {
        return mPlaybackSessionContext.getDataSource();
    }

    @Override
    @Nullable
    public UserDownload getDownload() {
        return mPlaybackSessionContext.getDownload();
    }

    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mPlaybackSessionContext.getPlaybackEngine();
    }

    @Override
    @Nonnull
    public PlaybackSessionResources getResources() {
        return mPlaybackSessionResources;
    }

    /**
     * True once output settings are stored in the context, which restart() also relies on to
     * decide whether to re-activate.
     */
    @Override
    public boolean isRendering() {
        return mPlaybackSessionContext.getOutputSettings() != null;
    }

    /**
     * Validates on the calling thread so bad input fails fast, then hands the actual preparation
     * to the executor.
     */
    @Override
    public void prepare(@Nonnull final VideoSpecification videoSpec,
                        @Nullable final File downloadDirectory,
                        @Nullable final String contentUrlSetId,
                        @Nullable final AudioVideoUrls fungibleUrls) {
        Preconditions.checkNotNull(videoSpec, "spec");
        // A spec with two or more audio track ids is rejected with IllegalArgumentException; zero
        // or one is accepted.
        Preconditions.checkArgument(videoSpec.getAudioTrackIds().size() <= 1,
                "Video specifications for playback need 0 or 1 audio track ids.");

        // Stored before queueing so a restart that follows reuses the same directory.
        mStoragePath = downloadDirectory;
        doTriggerAsync(new Triggers.Prepare(videoSpec, downloadDirectory, contentUrlSetId, fungibleUrls));
    }

    /**
     * Queues teardown, prepare and, when output settings exist, activate, all through the same
     * executor so they run in that order.
     */
    @Override
    public void restart(@Nonnull final VideoSpecification videoSpec, @Nonnull final PlaybackRestartEvent cause) {
        Preconditions.checkNotNull(videoSpec, "spec");
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkArgument(videoSpec.getAudioTrackIds().size() <= 1,
                "Video specifications for playback need 0 or 1 audio track ids.");

       // Audio track change causes are reported before the restart is queued, so the report refers
       // to the session being replaced.
       if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(cause.getTypeString())) {
            mPlaybackSessionResources.getMediaEventReportersMain().getAloysiusInteractionReporter().reportAudioTrackChange();
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            // The change event needs the current consumption id; with no content session only the
            // interaction report is sent.
            if (contentSession != null) {
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new AudioTrackChangeEvent(
                    TimeSpan.ZERO,
                    cause.getLanguageCode(),
                    contentSession.getConsumptionId(),
                    videoSpec.getPrimaryAudioTrackId()));
            }
        }

        // Read before any trigger is queued, so it holds the settings of the session being
        // restarted rather than whatever the restart later leaves in the context.
        final VideoRenderingSettings settings = mPlaybackSessionContext.getOutputSettings();
        // RESTART leads to teardown from idle, preparing or active, so the old session is torn
        // down before the new prepare runs.
        doTriggerAsync(new Triggers.Restart(videoSpec, cause));
        // Goes through prepare() so the same spec checks apply and the stored storage path carries
        // over; the URL set and URLs come from the cause.
        prepare(videoSpec, mStoragePath, cause.getContentUrlSetId(), cause.getAudioVideoUrls());
        // With no prior settings the restarted session is prepared but never activated, and only a
        // warning is logged.
        if (settings != null) {
            start(settings);
        } else {
            DLog.warnf("PLSM: Restart called before start");
        }
    }

    /**
     * Only queues ACTIVATE; whether it takes effect depends on the current state, since only
     * preparing registers it.
     */
    @Override
    public void start(@Nonnull final VideoRenderingSettings settings) {
        doTriggerAsync(new Triggers.Activate(settings));
    }

    /**
     * Queues teardown, then blocks the caller until queued triggers finish or the timeout passes;
     * afterwards the executor accepts nothing further.
     */
    @Override
    public void terminate(final boolean forceStop, @Nullable final MediaException terminationCause) {
        // Queued before the lock is taken, so teardown is already pending when shutdown() runs and
        // will still execute.
        doTriggerAsync(new Triggers.TearDown(forceStop));

        /*
         * Waits until the blocking state machine has processed all the triggers before returning.
         */
        synchronized (mExecutor) {
            // The lock keeps other threads from submitting triggers while shutdown and waiting
            // happen; they block until this block exits and then find the executor shut down.
            try {
                handleTerminationCause(terminationCause);
                // shutdown() lets already queued triggers run, including the teardown above, but
                // refuses new ones.
                mExecutor.shutdown();
                // For example, with a 5000 ms timeout, triggers still running after five seconds
                // cause the forced DRM release below.
                final boolean terminated = mExecutor.awaitTermination(mTerminateTimeoutMillis, TimeUnit.MILLISECONDS);
                if (!terminated) {
                    final String exitMessage = String.format("Failed to terminate player in the allotted time: %s ms",
                            mTerminateTimeoutMillis);

                    forceReleaseDrmSystemLock(exitMessage);
                }
            } catch (final InterruptedException e) {
                // An interrupt during the wait is treated like a timeout: the DRM lock is
                // force-released with the interrupt message as the reason.
                final String exitMessage = String.format("Interrupted while trying to terminate: %s", e.getMessage());

                forceReleaseDrmSystemLock(exitMessage);
            }
        }
    }
}
