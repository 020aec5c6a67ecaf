/*
 * Wires up media event reporting: three reporters, all built over the same MediaEventQueue, plus a
 * bootstrap loader and a batch dispatcher listener registered on a MediaEventDispatcher. A single
 * weblab controls everything. The reporter getters return a reporter only when the weblab's
 * current treatment is T1. initialize() does work only when the treatment is T1 and the config
 * reports Aloysius enabled. When it runs, initialize() loads the bootstrap components first, then
 * initializes the reporters, then registers the listener with the dispatcher, and finally asks the
 * listener to start a batch.
 */
package com.amazon.avod.media.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporterImpl;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusRemoteReporter;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Can be used to initialize Aloysius components used in data push. This includes
 * things like reporters.
 */
 public class AloysiusInitializer {

    @Nonnull
    private final AloysiusInterfaceReporter mAloysiusInterfaceReporter;

    @Nonnull
    private final AloysiusInteractionReporter mAloysiusInteractionReporter;

    @Nonnull
    private final AloysiusRemoteReporter mAloysiusRemoteReporter;

    @Nonnull
    private final BatchDispatcherListener mBatchDispatcherListener;

    @Nonnull
    private final MediaEventDispatcher mMediaEventDispatcher;

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    private final MobileWeblab mAloysiusRefactorWeblab;

    private final AloysiusConfig mAloysiusConfig;

    @Nonnull
    private final AloysiusBootstrapLoader mAloysiusBootstrapLoader;

    /**
     * Constructor used by Dagger's generated code.
     * This constructor should be the only initializer called in production code.
     */
    @Inject
    public AloysiusInitializer(@Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                               @Nonnull final BatchDispatcherListener batchDispatcherListener,
                               @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                               @Nonnull final MediaEventQueue mediaEventQueue) {
        // Builds the config, the three reporters and the weblab, then hands everything to the full
        // constructor, so all three reporters share the injected queue. If the weblab lookup by
        // key yields null, the checkNotNull there throws NullPointerException and construction
        // fails.
        this(
                aloysiusBootstrapLoader,
                batchDispatcherListener,
                mediaEventDispatcher,
                mediaEventQueue,
                AloysiusConfig.getInstance(),
                createAloysiusInterfaceReporter(mediaEventQueue),
                createAloysiusInteractionReporter(mediaEventQueue),
                createAloysiusRemoteReporter(mediaEventQueue),
                ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_ALOYSIUS_228110")
        );
    }

    /**
     * Allows the various parts of Aloysius initialization to be supplied directly for unit testing.
     */
    @VisibleForTesting
    public AloysiusInitializer(@Nonnull final AloysiusBootstrapLoader aloysiusBootstrapLoader,
                               @Nonnull final BatchDispatcherListener batchDispatcherListener,
                               @Nonnull final MediaEventDispatcher mediaEventDispatcher,
                               @Nonnull final MediaEventQueue mediaEventQueue,
                               @Nonnull final AloysiusConfig aloysiusConfig,
                               @Nonnull final AloysiusInterfaceReporter aloysiusInterfaceReporter,
                               @Nonnull final AloysiusInteractionReporter aloysiusInteractionReporter,
                               @Nonnull final AloysiusRemoteReporter aloysiusRemoteReporter,
                               @Nonnull final MobileWeblab aloysiusRefactorWeblab) {
        // Each checkNotNull throws NullPointerException with the given name as its message; the
        // queue's message is "eventQueue" rather than its parameter name.
        this.mAloysiusBootstrapLoader = Preconditions.checkNotNull(
                aloysiusBootstrapLoader, "aloysiusBootstrapLoader");
        this.mBatchDispatcherListener = Preconditions.checkNotNull(
                batchDispatcherListener, "batchDispatcherListener");
        this.mMediaEventDispatcher = Preconditions.checkNotNull(
                mediaEventDispatcher, "mediaEventDispatcher");
        this.mMediaEventQueue = Preconditions.checkNotNull(
                mediaEventQueue, "eventQueue");
        this.mAloysiusConfig = Preconditions.checkNotNull(
                aloysiusConfig, "aloysiusConfig");
        this.mAloysiusRefactorWeblab = Preconditions.checkNotNull(
                aloysiusRefactorWeblab, "aloysiusRefactorWeblab");

        this.mAloysiusInterfaceReporter = Preconditions.checkNotNull(
                aloysiusInterfaceReporter, "aloysiusInterfaceReporter");
        this.mAloysiusInteractionReporter = Preconditions.checkNotNull(
                aloysiusInteractionReporter, "aloysiusInteractionReporter");
        this.mAloysiusRemoteReporter = Preconditions.checkNotNull(
                aloysiusRemoteReporter, "aloysiusRemoteReporter");
    }

    @Nonnull
    private static AloysiusInteractionReporter createAloysiusInteractionReporter(@Nonnull final MediaEventQueue eventQueue) {
        // The cast picks the constructor overload that takes an AloysiusPlaybackStateTracker,
        // passing null for it.
        return new AloysiusInteractionReporter(eventQueue, (AloysiusPlaybackStateTracker) null);
    }

    @Nonnull
    private static AloysiusInterfaceReporter createAloysiusInterfaceReporter(@Nonnull final MediaEventQueue eventQueue) {
        return new AloysiusInterfaceReporterImpl(eventQueue, true);
    }

    @Nonnull
    private static AloysiusRemoteReporter createAloysiusRemoteReporter(@Nonnull final MediaEventQueue eventQueue) {
        return new AloysiusRemoteReporter(eventQueue);
    }

    @Nonnull
    public Optional<AloysiusInteractionReporter> getAloysiusInteractionReporter() {
        // Returns absent for any treatment other than T1, so callers must handle absent; the
        // treatment is fetched anew on each call.
        return !mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)
                ? Optional.<AloysiusInteractionReporter>absent()
                : Optional.of(mAloysiusInteractionReporter);
    }

    @Nonnull
    public Optional<AloysiusInterfaceReporter> getAloysiusInterfaceReporter() {
        // Uses the same T1 gate as getAloysiusInteractionReporter.
        return !mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)
                ? Optional.<AloysiusInterfaceReporter>absent()
                : Optional.of(mAloysiusInterfaceReporter);
    }

    @Nonnull
    public Optional<AloysiusRemoteReporter> getAloysiusRemoteReporter() {
        // Uses the same T1 gate as getAloysiusInteractionReporter.
        return !mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)
                ? Optional.<AloysiusRemoteReporter>absent()
                : Optional.of(mAloysiusRemoteReporter);
    }

    /**
     * Initializes the Aloysius-related components: the static components loaded by
     * {@link AloysiusBootstrapLoader}, the reporters and the batch dispatcher listener.
     */
    public void initialize() {
        // If the aloysius refactor is active and rolled out
        if (!mAloysiusRefactorWeblab.getCurrentTreatment().equals(WeblabTreatment.T1)
                || !mAloysiusConfig.isAloysiusEnabled()) {
            // Exits with nothing loaded, initialized or registered. Both T1 and
            // isAloysiusEnabled() must hold, so with T1 but Aloysius disabled in config there is
            // no setup, yet the getters still return the reporters.
            return;
        }

        // Load static components
        mAloysiusBootstrapLoader.initialize();

        // Bootstrap the reporters
        final List<MediaEventReporter> allReporters = Lists.newArrayList();
        // Reporters are initialized in this order: interface, interaction, remote. All three are
        // handled here through the MediaEventReporter type.
        allReporters.add(mAloysiusInterfaceReporter);
        allReporters.add(mAloysiusInteractionReporter);
        allReporters.add(mAloysiusRemoteReporter);
        for (final MediaEventReporter mediaEventReporter : allReporters) {
            // This runs after the bootstrap loader is initialized and before the listener is
            // registered and asked for a new batch.
            mediaEventReporter.initialize();
        }

        // Bootstrap queue batch dispatcher
        mMediaEventDispatcher.addBatchDispatcherListener(mBatchDispatcherListener);

        // Make sure a batch is loaded
        mBatchDispatcherListener.onNewBatchCreated();
    }
}
