/*
 * Builds, starts and stops the set of reporters that turn player activity into queued media events
 * for Aloysius. The nested Factory holds the shared queue, dispatcher, scheduler provider,
 * bootstrap loader and state tracker. Its create method builds one reporter of each kind, all over
 * the same queue, and registers the playback reporter with a periodic scheduler as its heartbeat
 * producer. The resulting object must be driven by initialize and then terminate. Both calls
 * iterate the reporters in creation order. Both also consult a mutable enabled flag and a weblab
 * treatment that decide whether the bootstrap loader and batch listener take part.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Sets up and tears down all the event reporters used for playback. Uses a factory for initial
 * creation {@link Factory#create(ContentManagementEventBus, PlaybackEventTransport,
 * AdEventTransport, ConsumptionIdProvider, boolean)} and the state is set via
 * {@link PlaybackMediaEventReporters#initialize(VideoPlayer, PlaybackExperienceController, boolean)}
 * and {@link PlaybackMediaEventReporters#terminate()}.
 *
 * <p>This class is NOT thread-safe.
 */
public class PlaybackMediaEventReporters {

    /**
     * Builds the reporters that report player state to Aloysius.
     *
     * <p>See {@link PlaybackMediaEventReporters}
     */
    public static class Factory {

        /**
         * Read by the outer constructor to compute the initial enabled flag, and again in each
         * initialize call.
         */
        protected final AloysiusConfig mAloysiusConfig;
        protected final MediaEventQueue mEventQueue;
        protected final MediaEventDispatcher mMediaEventDispatcher;
        /**
         * A provider rather than an instance, because each create call asks it for the scheduler
         * that the new reporter set will start and stop.
         */
        protected final Provider<PeriodicMediaEventScheduler> mPeriodicSchedulerProvider;
        /**
         * Handed to the outer constructor on each create, which only null-checks it.
         */
        protected final Set<MediaEventProducer> mProducers;
        protected final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
        protected final Context mContext;
        protected final BatchDispatcherListener mBatchDispatcherListener;
        /**
         * The same tracker is given to the playback and interaction reporters, so both see one
         * shared playback state.
         */
        protected final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;

        /**
         * Takes every dependency explicitly, so a test can pass its own config and state tracker
         * instead of the singletons. Any null argument throws NullPointerException at once, before
         * the factory is used.
         */
        @VisibleForTesting
        Factory(@Nonnull final AloysiusConfig aloysiusConfig,
                @Nonnull final MediaEventQueue eventQueue,
                @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
                @Nonnull final Set<MediaEventProducer> producers,
                @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                @Nonnull final Context context,
                @Nonnull final BatchDispatcherListener batchDispatcherListener,
                @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
            mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
            mEventQueue = Preconditions.checkNotNull(eventQueue, "eventQueue");
            mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
            mPeriodicSchedulerProvider = Preconditions.checkNotNull(periodicSchedulerProvider, "periodicSchedulerProvider");
            mProducers = Preconditions.checkNotNull(producers, "producers");
            mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
            mContext = Preconditions.checkNotNull(context, "context");
            mBatchDispatcherListener = Preconditions.checkNotNull(batchDispatcherListener,
                    "batchDispatcherListener");
            mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(aloysiusPlaybackStateTracker,
                    "aloysiusBootstrapLoader");
        }

        /**
         * The injection entry point. It fills the two remaining dependencies from the process-wide
         * AloysiusConfig and AloysiusPlaybackStateTracker instances.
         */
        @Inject
        public Factory(@Nonnull final MediaEventQueue eventQueue,
                @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                @Nonnull final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
                @Nonnull final Set<MediaEventProducer> producers,
                @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                @Nonnull final Context context,
                @Nonnull final BatchDispatcherListener batchDispatcherListener) {
            this(AloysiusConfig.getInstance(),
                    eventQueue,
                    mediaEventDispatcher,
                    periodicSchedulerProvider,
                    producers,
                    aloysiusBootstrapLoader,
                    context,
                    batchDispatcherListener,
                    AloysiusPlaybackStateTracker.getInstance());
        }

        /**
         * Creates a configured instance of {@link PlaybackMediaEventReporters}.
         */
        @Nonnull
        public PlaybackMediaEventReporters create(@Nullable final ContentManagementEventBus cmem,
                @Nullable final PlaybackEventTransport playbackEventTransport,
                @Nullable final AdEventTransport adEventTransport,
                @Nonnull final ConsumptionIdProvider consumptionIdProvider,
                final boolean shouldSendDeviceSupportedTrickplayOverride) {
            // The list order becomes the order in which initialize and terminate visit reporters.
            // Acquisition comes first and the player heuristic reporter comes last.
            final List<MediaEventReporter> reporters = Lists.newLinkedList();
            reporters.add(new AloysiusAcquisitionReporter(Preconditions.checkNotNull(mEventQueue, "eventQueue"), cmem,
                    adEventTransport));

            // Only the playback reporter is added as a producer to this scheduler. Starting the
            // scheduler therefore drives that reporter's periodic output.
            final PeriodicMediaEventScheduler mediaEventScheduler = mPeriodicSchedulerProvider.get();
            final AloysiusPlaybackReporter playbackReporter = new AloysiusPlaybackReporter(mEventQueue, cmem,
                    playbackEventTransport, adEventTransport, consumptionIdProvider, mAloysiusPlaybackStateTracker);
            reporters.add(playbackReporter);
            mediaEventScheduler.addMediaEventProducer(playbackReporter);

            final AloysiusInterfaceReporterImpl interfaceReporter = new AloysiusInterfaceReporterImpl(mEventQueue, shouldSendDeviceSupportedTrickplayOverride);
            reporters.add(interfaceReporter);

            final AloysiusTimedTextReporter timedTextReporter = new AloysiusTimedTextReporter(mEventQueue);
            reporters.add(timedTextReporter);

            final AloysiusInteractionReporter aloysiusInteractionReporter = new AloysiusInteractionReporter(mEventQueue,
                    mAloysiusPlaybackStateTracker);
            reporters.add(aloysiusInteractionReporter);

            // With a null transport the audio track and display reporters are left out, so the
            // list holds 10 reporters instead of 12. The error, diagnostics and heuristic
            // reporters are still built and receive the null transport.
            if (playbackEventTransport != null) {
                reporters.add(new AloysiusAudioTrackReporter(mEventQueue, playbackEventTransport));
                reporters.add(new AloysiusDisplayReporter(mEventQueue, mContext));
            }

            final AloysiusAdIdentifierReporterImpl adIdentifierReporter = new AloysiusAdIdentifierReporterImpl(mEventQueue);
            reporters.add(adIdentifierReporter);

            reporters.add(new AloysiusErrorEventReporter(mEventQueue, playbackEventTransport, adEventTransport));
            reporters.add(new AloysiusFailoverReporter(mEventQueue, cmem));
            final AloysiusDiagnosticsReporter diagnosticsReporter = new AloysiusDiagnosticsReporter(mEventQueue, cmem, playbackEventTransport);
            reporters.add(diagnosticsReporter);
            reporters.add(new AloysiusPlayerHeuristicReporter(mEventQueue, playbackEventTransport));

            // Several reporters are passed twice, once inside the list for lifecycle iteration and
            // once by type. The second copy backs the typed getters.
            return new PlaybackMediaEventReporters(mAloysiusConfig, reporters, mProducers, mMediaEventDispatcher, mediaEventScheduler, mAloysiusBootstrapLoader, interfaceReporter, timedTextReporter, playbackReporter, diagnosticsReporter, aloysiusInteractionReporter, adIdentifierReporter, mBatchDispatcherListener);
        }

        /**
         * Generate an instance of the {@link AloysiusDisplayReporter}; this method does
         * <b>NOT</b> check feature enable settings or provide a way for automatic lifecycle
         * management.
         *
         * <p>This is used to provide access to aloysius for displays that are not
         * managed by {@link #create}.
         */
        @Nonnull
        public AloysiusDisplayReporter createAloysiusDisplayReporter() {
            // The display reporter built here shares the factory's queue. Nothing in this class
            // ever initializes or terminates it.
            return new AloysiusDisplayReporter(mEventQueue, mContext);
        }

        /** Similar to {@link #createAloysiusDisplayReporter} but for the error processor. */
        @Nonnull
        public AloysiusErrorEventReporter createErrorEventReporter() {
            // Both transports are passed as null, so the reporter is built without any playback or
            // ad transport.
            return new AloysiusErrorEventReporter(mEventQueue, null, null);
        }

        /** Similar to {@link #createAloysiusDisplayReporter} but for the interaction reporter. */
        @Nonnull
        public AloysiusInteractionReporter createInteractionReporter() {
            return new AloysiusInteractionReporter(mEventQueue, mAloysiusPlaybackStateTracker);
        }
    }

    @Nonnull
    private final AloysiusConfig mAloysiusConfig;
    /**
     * Supplies the heartbeat interval used whenever cyclic reporting is resumed.
     */
    private final PlaybackReportersConfig mPlaybackReportersConfig;

    /**
     * Visited in list order by initialize and terminate. The instance keeps the caller's list
     * rather than a copy.
     */
    private final List<MediaEventReporter> mEventReporters;
    private final PeriodicMediaEventScheduler mPeriodicMediaEventScheduler;
    private final AloysiusInterfaceReporter mAloysiusInterfaceReporter;
    private final AloysiusTimedTextReporter mAloysiusTimedTextReporter;
    private final AloysiusPlaybackReporter mPlaybackReporter;
    private final AloysiusDiagnosticsReporter mDiagnosticsReporter;
    private final AloysiusInteractionReporter mAloysiusInteractionReporter;
    private final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;
    private final AloysiusBootstrapLoader mAloysiusBootstrapLoader;
    @Nonnull
    private final MediaEventDispatcher mMediaEventDispatcher;
    private final BatchDispatcherListener mBatchDispatcherListener;

    /**
     * Recomputed on every initialize call. terminate only does work when the latest value is true,
     * so an instance that was never enabled tears nothing down.
     */
    private boolean mIsAloysiusEnabled;
    /**
     * Its current treatment picks between two initialize paths. T1 skips the bootstrap loader and
     * the batch listener, and terminate reads the treatment again to decide whether to remove the
     * listener.
     */
    private final MobileWeblab mAloysiusRefactorWeblab;

    /**
     * Created via {@link Factory#create}.
     *
     * @throws NullPointerException if a null reference is encountered
     */
    @VisibleForTesting
    public PlaybackMediaEventReporters(@Nonnull final AloysiusConfig aloysiusConfig,
            @Nonnull final PlaybackReportersConfig playbackReportersConfig,
            @Nonnull final List<MediaEventReporter> eventReporters,
            @Nonnull final Set<MediaEventProducer> mediaEventProducers,
            @Nonnull final MediaEventDispatcher mediaEventDispatcher,
            @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler,
            @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
            @Nonnull final AloysiusInterfaceReporter aloysiusInterfaceReporter,
            @Nonnull final AloysiusTimedTextReporter aloysiusTimedTextReporter,
            @Nonnull final AloysiusPlaybackReporter aloysiusPlaybackReporter,
            @Nonnull final AloysiusDiagnosticsReporter aloysiusDiagnosticsReporter,
            @Nonnull final AloysiusInteractionReporter aloysiusInteractionReporter,
            @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
            @Nonnull final BatchDispatcherListener batchDispatcherListener,
            @Nonnull final MobileWeblab aloysiusRefactorWeblab) {

        mAloysiusConfig = Preconditions.checkNotNull(aloysiusConfig, "aloysiusConfig");
        // Computed as if live content were not allowed. With a live-content-only config, the
        // instance starts disabled until initialize is called with allowLiveContent true.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, false);
        mPlaybackReportersConfig = Preconditions.checkNotNull(playbackReportersConfig,
                "playbackReportersConfig");
        mEventReporters = Preconditions.checkNotNull(eventReporters, "eventReporters");
        mMediaEventDispatcher = Preconditions.checkNotNull(mediaEventDispatcher, "mediaEventDispatcher");
        mPeriodicMediaEventScheduler = Preconditions.checkNotNull(periodicMediaEventScheduler, "periodicMediaEventScheduler");
        mAloysiusBootstrapLoader = Preconditions.checkNotNull(aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        mAloysiusInterfaceReporter = Preconditions.checkNotNull(aloysiusInterfaceReporter, "aloysiusInterfaceReporter");
        mAloysiusTimedTextReporter = Preconditions.checkNotNull(aloysiusTimedTextReporter, "aloysiusTimedTextReporter");
        mPlaybackReporter = Preconditions.checkNotNull(aloysiusPlaybackReporter, "playbackReporter");
        mDiagnosticsReporter = Preconditions.checkNotNull(aloysiusDiagnosticsReporter, "diagnosticsReporter");
        mAloysiusInteractionReporter = Preconditions.checkNotNull(aloysiusInteractionReporter, "aloysiusInteractionReporter");

        Preconditions.checkNotNull(mediaEventProducers, "mediaEventProducers");
        mAloysiusAdIdentifierReporter = Preconditions.checkNotNull(aloysiusAdIdentifierReporter,
                "aloysiusAdIdentifierReporter");

        mBatchDispatcherListener = Preconditions.checkNotNull(batchDispatcherListener,
                "batchDispatcherListener");
        mAloysiusRefactorWeblab = Preconditions.checkNotNull(aloysiusRefactorWeblab,
                "aloysiusRefactorWeblab");
    }

    /**
     * Fills in the two remaining dependencies: the singleton reporters config and the refactor
     * weblab looked up by key from the client SDK weblabs. If that lookup yields null, the null
     * check in the main constructor throws.
     */
    public PlaybackMediaEventReporters(@Nonnull final AloysiusConfig aloysiusConfig,
            @Nonnull final List<MediaEventReporter> eventReporters,
            @Nonnull final Set<MediaEventProducer> mediaEventProducers,
            @Nonnull final MediaEventDispatcher mediaEventDispatcher,
            @Nonnull final PeriodicMediaEventScheduler periodicMediaEventScheduler,
            @Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
            @Nonnull final AloysiusInterfaceReporter aloysiusInterfaceReporter,
            @Nonnull final AloysiusTimedTextReporter aloysiusTimedTextReporter,
            @Nonnull final AloysiusPlaybackReporter playbackReporter,
            @Nonnull AloysiusDiagnosticsReporter diagnosticsReporter,
            @Nonnull final AloysiusInteractionReporter aloysiusInteractionReporter,
            @Nonnull final AloysiusAdIdentifierReporter aloysiusAdIdentifierReporter,
            @Nonnull final BatchDispatcherListener batchDispatcherListener) {
        this(aloysiusConfig, PlaybackReportersConfig.getInstance(), eventReporters,
                mediaEventProducers, mediaEventDispatcher, periodicMediaEventScheduler,
                aloysiusBootstrapLoader, aloysiusInterfaceReporter, aloysiusTimedTextReporter,
                playbackReporter, diagnosticsReporter, aloysiusInteractionReporter,
                aloysiusAdIdentifierReporter, batchDispatcherListener,
                ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_ALOYSIUS_228110"));
    }

    /**
     * Both conditions must hold. The config must enable Aloysius, and when the config restricts
     * Aloysius to live content, the caller must allow live content. For example, live-only true
     * with allowLiveContent false gives false even if Aloysius is enabled. Live-only false gives
     * the plain config value.
     */
    private boolean isAloysiusEnabled(final AloysiusConfig config, final boolean allowLiveContent) {
        boolean isAloysiusEnabled = true;
        if (config.isLiveContentOnlyEnabled() && !allowLiveContent) {
            isAloysiusEnabled = false;
        }
        return isAloysiusEnabled && config.isAloysiusEnabled();
    }

    @Nonnull
    public AloysiusAdIdentifierReporter getAloysiusAdIdentifierReporter() {
        return mAloysiusAdIdentifierReporter;
    }

    @Nonnull
    public AloysiusInteractionReporter getAloysiusInteractionReporter() {
        return mAloysiusInteractionReporter;
    }

    @Nonnull
    public AloysiusInterfaceReporter getAloysiusInterfaceReporter() {
        return mAloysiusInterfaceReporter;
    }

    @Nonnull
    public AloysiusTimedTextReporter getAloysiusTimedTextReporter() {
        return mAloysiusTimedTextReporter;
    }

    @Nonnull
    public AloysiusDiagnosticsReporter getDiagnosticsReporter() {
        return mDiagnosticsReporter;
    }

    @Nonnull
    public AloysiusPlaybackReporter getPlaybackReporter() {
        return mPlaybackReporter;
    }

    /**
     * A null player or controller is passed straight to the playback reporter. No other reporter
     * receives them.
     */
    public void initialize(@Nullable final VideoPlayer videoPlayer,
            @Nullable final PlaybackExperienceController playbackExperienceController,
            final boolean allowLiveContent) {

        // Runs before anything else, so the live-content rule in effect for this session also
        // governs the later terminate call.
        mIsAloysiusEnabled = isAloysiusEnabled(mAloysiusConfig, allowLiveContent);

        // The playback reporter is set up even when Aloysius is disabled, so its player wiring
        // happens regardless of the flag.
        if (mPlaybackReporter != null) {
            mPlaybackReporter.initializeVideoPlayback(videoPlayer, playbackExperienceController, allowLiveContent);
        }

        if (mIsAloysiusEnabled) {
            // Treatment T1 starts the heartbeat and initializes the reporters only. The bootstrap
            // loader and the batch listener are not touched.
            if (mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
                setCyclicReportingPaused(false);
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
            } else {
                // Runs before the scheduler starts and before any reporter is initialized, so
                // bootstrap loading comes first on this path.
                mAloysiusBootstrapLoader.initialize();
                setCyclicReportingPaused(false);
                for (final MediaEventReporter reporter : mEventReporters) {
                    reporter.initialize();
                }
                mMediaEventDispatcher.addBatchDispatcherListener(mBatchDispatcherListener);
                // Called right after registration, so the listener sees a batch-created signal at
                // once rather than waiting for the dispatcher's first new batch.
                mBatchDispatcherListener.onNewBatchCreated();
            }
        }
    }

    /**
     * Pausing stops the scheduler. Resuming starts it with the configured interval in
     * milliseconds, for example 10000 for the 10 second default.
     */
    public void setCyclicReportingPaused(final boolean isPaused) {
        if (isPaused) {
            mPeriodicMediaEventScheduler.stop();
        } else {
            mPeriodicMediaEventScheduler.start(
                    mPlaybackReportersConfig.getHeartBeatInterval().getTotalMilliseconds());
        }
    }

    /**
     * The steps run in a fixed order. The heartbeat stops first so no Update events are produced
     * during teardown, then each reporter terminates, then the dispatcher flushes whatever they
     * queued. The treatment is read again here, so the listener is removed correctly only if it
     * matches the one seen at initialize.
     */
    public void terminate() {
        if (mIsAloysiusEnabled) {
            setCyclicReportingPaused(true);
            for (final MediaEventReporter reporter : mEventReporters) {
                reporter.terminate();
            }
            mMediaEventDispatcher.flush();

            // The listener is removed under every treatment except T1, matching initialize.
            if (mIsAloysiusEnabled &&
                    !mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)) {
                mMediaEventDispatcher.removeBatchDispatcherListener(mBatchDispatcherListener);
            }
        }
    }

    /** Internal configuration for {@link PlaybackMediaEventReporters}. */
    @VisibleForTesting
    static class PlaybackReportersConfig extends MediaConfigBase {
        /*
         * This is how many seconds between emitting beat events by Aloysius.
         */
        private final TimeConfigurationValue mHeartBeatInterval =
                newTimeConfigurationValue("playback.aloysius.heartbeat.interval",
                        TimeSpan.fromSeconds(10.0),
                        TimeUnit.SECONDS);

        /**
         * Private so that the only instance is the one held by InstanceHolder.
         */
        private PlaybackReportersConfig() {
        }

        public static PlaybackReportersConfig getInstance() {
            // The instance is created when InstanceHolder is first loaded, on the first call here.
            // JVM class initialization ensures this happens once.
            return InstanceHolder.mConfig;
        }

        public TimeSpan getHeartBeatInterval() {
            // Read on every resume, so a new configured value takes effect the next time cyclic
            // reporting restarts.
            return mHeartBeatInterval.getValue();
        }

        private static class InstanceHolder {
            private static final PlaybackReportersConfig mConfig = new PlaybackReportersConfig();
        }
    }
}
