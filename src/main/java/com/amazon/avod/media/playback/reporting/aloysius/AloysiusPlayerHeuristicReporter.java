/*
 * Reports which player heuristics treatment was in effect when playback starts, as a
 * PlayerHeuristic media event on the shared queue. After initialize registers this object on the
 * playback event bus, each PlaybackStartEvent reaches handlePlaybackStartEvent. That handler
 * copies the event's heuristics settings id as the treatment, tags the platform, then builds and
 * enqueues the event. With no event transport, initialize and terminate do nothing and no events
 * are produced.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.HeuristicPlatform;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AloysiusPlayerHeuristicReporter implements MediaEventReporter {

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nullable
    private final PlaybackEventTransport mPlaybackEventTransport;

    public AloysiusPlayerHeuristicReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                           @Nullable final PlaybackEventTransport eventTransport) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        // May be null; the lifecycle methods check it before use.
        mPlaybackEventTransport = eventTransport;
    }

    /**
     * Uses a fresh builder per event, so no state carries over between playback starts.
     */
    private void reportAloysiusPlayerHeuristicEvent(
            @Nullable final String treatment,
            @Nonnull final HeuristicPlatform platform
    ) {
        final AloysiusPlayerHeuristicEvent.Builder builder = new AloysiusPlayerHeuristicEvent.Builder();
        builder.treatment(treatment);
        builder.platform(platform);
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Guava EventBus annotation: once registered, this runs for each PlaybackStartEvent posted to
     * the bus, and the platform passed here is always Miyagi.
     */
    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent event) {
        reportAloysiusPlayerHeuristicEvent(event.getHeuristicsSettingsId(), HeuristicPlatform.Miyagi);
    }

    /* Reporter Lifecycle Methods */

    @Override
    public void initialize() {
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        // Unregisters the same object registered in initialize, so later start events are no
        // longer handled.
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    /* MediaEvent Classes */

    @VisibleForTesting
    static class AloysiusPlayerHeuristicEvent implements MediaEvent {

        /**
         * Null when the start event had no heuristics settings id.
         */
        @Nullable
        private final String mTreatment;
        @Nonnull
        private final HeuristicPlatform mPlatform;

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.PlayerHeuristic;
        }

        private AloysiusPlayerHeuristicEvent(@Nonnull final AloysiusPlayerHeuristicEvent.Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mTreatment = builder.mTreatment;
            mPlatform = builder.mPlatform;

        }

        @Nonnull
        public HeuristicPlatform getPlatform() {
            return mPlatform;
        }

        @Nullable
        public String getTreatment() {
            return mTreatment;
        }

        /**
         * Private, yet usable by the enclosing reporter because Java allows access to private
         * nested members within the same top-level class.
         */
        private static class Builder {

            /*
              treatment id taken from the heuristics settings id of the PlaybackStartEvent
            */
            private String mTreatment;


            /*
              platform that applied the player heuristics
            */
            private HeuristicPlatform mPlatform;

            private Builder platform(@Nonnull final HeuristicPlatform platform) {
                // A null platform throws NullPointerException here, before anything is stored.
                Preconditions.checkNotNull(platform, " PlayerHeuristic Platform");

                mPlatform = platform;
                return this;
            }

            private Builder treatment(@Nullable final String treatment) {
                // heuristic settings may or may not be present so allow nullables here
                mTreatment = treatment;
                return this;
            }

            @VisibleForTesting
            MediaEvent build() {
                return new AloysiusPlayerHeuristicEvent(this);
            }

        }

    }

}
