/*
 * Turns ad-tracking audit ping events into AdIdentifier media events on a MediaEventQueue. For
 * each ping, the consumption id, ad agency type, session id and stream id go through
 * addEventToQueue to a fresh builder. The builder wraps the last three in an AdId, and the built
 * event is added to the queue. initialize and terminate do nothing, so onAdTrackingAuditPingEvent
 * is the only path that feeds the queue.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * {@link AloysiusAdIdentifierReporter} implementation
 */
public class AloysiusAdIdentifierReporterImpl implements AloysiusAdIdentifierReporter {

    /**
     * Receives one event for each audit ping handled.
     */
    private final MediaEventQueue mMediaEventQueue;

    /**
     * Passing null throws NullPointerException with the message mediaEventQueue.
     */
    public AloysiusAdIdentifierReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }
    
    @Override
    public void initialize() {
        
    }

    @Override
    public void onAdTrackingAuditPingEvent(@Nonnull final AdTrackingAuditPingEvent event) {
        // The agency type becomes the AdId type. If the agency type, session id or stream id is
        // null, the AdId constructor throws NullPointerException and nothing is queued for that
        // ping.
        addEventToQueue(event.getConsumptionId(), event.getAdAgencyType(), event.getSessionId(), event.getStreamId());
    }

    @Override
    public void terminate() {

    }

    private void addEventToQueue(@Nonnull final String consumptionId, @Nonnull final String adAgencyType,
            @Nonnull final String adSessionId, @Nonnull final String adStreamId) {
        mMediaEventQueue.add(createMediaEvent(consumptionId, adAgencyType, adSessionId, adStreamId));
    }

    private MediaEvent createMediaEvent(@Nonnull final String consumptionId, @Nonnull final String adAgencyType,
            @Nonnull final String adSessionId, @Nonnull final String adStreamId) {
        // A new builder for each event, so no values carry over between pings.
        final AdIdentifierMediaEvent.Builder builder = new AdIdentifierMediaEvent.Builder();
        return builder
                .consumptionId(consumptionId)
                .adId(adAgencyType, adSessionId, adStreamId)
                .build();
    }

    /**
     * Identifier of an ad, made of its type, session id and stream id.
     */
    @VisibleForTesting
    static class AdId {
        @Nonnull
        private final String mType;
        @Nonnull
        private final String mSessionId;
        @Nonnull
        private final String mStreamId;

        /**
         * Only code inside the enclosing reporter class can call this, and the builder's adId
         * method is the caller here.
         */
        private AdId(@Nonnull final String type, @Nonnull final String sessionId,
                @Nonnull final String streamId) {
            mType = Preconditions.checkNotNull(type, "type");
            mSessionId = Preconditions.checkNotNull(sessionId, "sessionId");
            mStreamId = Preconditions.checkNotNull(streamId, "streamId");
        }

        @Nonnull
        public String getSessionId() {
            return mSessionId;
        }

        @Nonnull
        public String getStreamId() {
            return mStreamId;
        }

        /**
         * Returns the ad agency type passed in by the reporter.
         */
        @Nonnull
        public String get_type() {
            return mType;
        }
    }

    /**
     * When events are collected, they must be packaged into the sink appender expected format.
     * This class represent this format.
     */
    @VisibleForTesting
    static class AdIdentifierMediaEvent implements MediaEvent {
        @Nonnull
        private final String mConsumptionId;
        @Nonnull
        private final AdId mAdId;


        /**
         * Copies the builder's values without checks, so callers set both consumptionId and adId
         * before build.
         */
        private AdIdentifierMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            this.mConsumptionId = builder.mConsumptionId;
            this.mAdId = builder.mAdId;
        }

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            // Marks the event as AdIdentifier for code that handles MediaEvent values of mixed
            // kinds.
            return MediaEventType.AdIdentifier;
        }

        /**
         * @return the {@link AdId} of this event
         */
        @Nonnull
        public AdId getAdId() {
            return mAdId;
        }

        /**
         * @return consumption identifier for videoMaterial / "customerContext consumptionId"
         */
        @Nonnull
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @VisibleForTesting
        static class Builder {
            private String mConsumptionId;
            private AdId mAdId;

            public Builder consumptionId(final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            /**
             * Builds the AdId immediately, so a null part fails here rather than in build.
             */
            public Builder adId(final String type, final String sessionId, final String streamId) {
                mAdId = new AdId(type, sessionId, streamId);
                return this;
            }

            /**
             * Each call returns a new event from the builder's current values.
             */
            public MediaEvent build() {
                return new AdIdentifierMediaEvent(this);
            }
        }
    }
}
