package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A media event reporter responsible for collecting weblab data metrics.
 */
@NotThreadSafe
public class AloysiusWeblabReporter implements MediaEventProducer {

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    @Nonnull
    private final ExperimentManager mExperimentManager;

    /**
     * When true, produce() reports only on its first call. The sent flag is never cleared in this
     * class, so "once" covers the lifetime of this instance.
     */
    private final boolean mSendEventOncePerSession;

    private boolean mWeblabEventSent;

    /**
     * @param mediaEventQueue the queue that weblab events are added to for eventual delivery
     */
    public AloysiusWeblabReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final ExperimentManager experimentManager) {
        this(mediaEventQueue, experimentManager, AloysiusConfig.getInstance().sendWeblabEventOncePerSession());
    }

    @VisibleForTesting
    AloysiusWeblabReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                           @Nonnull final ExperimentManager experimentManager,
                           final boolean sendEventOncePerSession) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mExperimentManager = Preconditions.checkNotNull(experimentManager, "experimentManager");
        mSendEventOncePerSession = sendEventOncePerSession;
    }

    /**
     * @return a new {@code MediaEvent} that represent a weblab data event as the given args.
     */
    @VisibleForTesting
    MediaEvent createMediaEvent(@Nonnull final String name,
                                @Nonnull final String treatment) {
        // A null name or treatment from an experiment throws here, so events built through this
        // method always have both. The empty-string fallbacks in the getters apply only to events
        // built directly with the builder.
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkNotNull(treatment, "treatment");
        return new WeblabMediaEvent.Builder()
                .name(name)
                .treatment(treatment)
                .build();
    }

    @Override
    public void initialize() {
        // no op
    }

    /**
     * Reports weblab data: the changed unreported experiments plus the running ones.
     * When configured to send once per session, this only reports on the first call.
     */
    @Override
    public void produce() {
        // Runs on every call unless the event was already sent and once-per-session mode is on.
        if (!mWeblabEventSent || !mSendEventOncePerSession) {
            // The returned list is extended in place with the running experiments below.
            final List<Experiment> candidates = mExperimentManager.drainListOfChangedUnreportedExperiments();

            final ImmutableSet<Experiment> running = mExperimentManager.getRunningExperiments();
            // A null running set is treated as empty.
            if (running != null) {
                candidates.addAll(running);
            }

            // An experiment in both the changed list and the running set is enqueued only once,
            // keyed by its name and treatment.
            final Set<List<String>> seen = new HashSet<>();
            for (final Experiment experiment : candidates) {
                if (!seen.add(Arrays.asList(experiment.getName(), experiment.getTreatment()))) {
                    continue;
                }
                final MediaEvent event = createMediaEvent(
                        experiment.getName(), experiment.getTreatment());
                mMediaEventQueue.add(event);
            }

            // Set even when there were no candidates, so in once-per-session mode an empty first
            // call still blocks all later reports.
            mWeblabEventSent = true;
        }
    }

    @Override
    public void terminate() {
        // no op
    }

    /**
     * A media event that captures a weblab name and treatment.
     */
    @VisibleForTesting
    static class WeblabMediaEvent implements MediaEvent {
        @Nullable
        private final String mName;

        @Nullable
        private final String mTreatment;

        /**
         * Create a new {@code WeblabMediaEvent}.
         * @param builder Collected weblab data.
         */
        private WeblabMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mName = builder.mName;
            mTreatment = builder.mTreatment;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Weblab;
        }

        public @Nonnull String getName() {
            return (mName != null) ? mName : "";
        }

        public @Nonnull String getTreatment() {
            return (mTreatment != null) ? mTreatment : "";
        }

        /**
         * A builder used to construct {@code WeblabMediaEvent}s.
         */
        @VisibleForTesting
        static class Builder {

            public String mName;
            public String mTreatment;

            /**
             * Constructs the {@code WeblabMediaEvent} using the collected data.
             */
            @VisibleForTesting
            MediaEvent build() {
                return new WeblabMediaEvent(this);
            }

            /**
             * Sets the name.
             * @return the current builder
             */
            public @Nonnull Builder name(final String name) {
                mName = name;
                return this;
            }

            public @Nonnull Builder treatment(final String treatment) {
                mTreatment = treatment;
                return this;
            }
        }
    }
}
