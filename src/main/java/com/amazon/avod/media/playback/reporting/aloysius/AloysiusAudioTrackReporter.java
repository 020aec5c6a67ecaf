/*
 * Turns playback-start and audio-track-change events from a PlaybackEventTransport into Track
 * media events on a MediaEventQueue. initialize registers this object's @Subscribe handlers with
 * the transport, and terminate unregisters them. Both handlers funnel into reportAudioTrackEvent,
 * which fills a builder with track type Audio and the event's consumption id, track id and
 * language code, then queues the built event. Only the first playback start per instance is
 * reported, guarded by a flag under the instance lock, while every track change is reported.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.TrackType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link MediaEventReporter} implementation for audio-track information used for Aloysius.
 * <p>
 * This implementation listens on audio-track information produced by the PlaybackEventTransport and converts these
 * events into data entity classes understandable by Aloysius.
 * <p>
 * The track type is serialized as "_type"; consumptionId, trackId and language are optional and might be null.
 */
public class AloysiusAudioTrackReporter implements MediaEventReporter {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nonnull
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Set once the first PlaybackStartEvent is reported and never reset, not even by terminate, so
     * a later start on the same instance is not reported.
     */
    private boolean mIsPlaybackStartProcessed;

    /**
     * Creates an {@link AloysiusAudioTrackReporter}
     *
     * @param mediaEventQueue See {@link MediaEventQueue}.
     * @param playbackEventTransport See {@link PlaybackEventTransport}.
     */
    public AloysiusAudioTrackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final PlaybackEventTransport playbackEventTransport) {
        // Either argument being null throws NullPointerException; no handler is registered until
        // initialize runs.
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
    }

    @Override
    public void initialize() {
        // The handlers below receive nothing until this registration.
        mPlaybackEventTransport.registerEventBusHandler(this);
    }

    @Override
    public void terminate() {
        // Stops delivery to both handlers; the start flag keeps its value.
        mPlaybackEventTransport.unregisterEventBusHandler(this);
    }

    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        // The check and the flag update happen under one lock, so start events delivered on two
        // threads cannot both be reported.
        synchronized (this) {
            // Only the first PlaybackStartEvent is reported.
            if (!mIsPlaybackStartProcessed) {
                reportAudioTrackEvent(TrackType.Audio, playbackStartEvent.getConsumptionId(),
                        playbackStartEvent.getAudioTrackId(), playbackStartEvent.getLanguageCode());
                mIsPlaybackStartProcessed = true;
            }
        }
    }

    @Subscribe
    public void handleAudioTrackChangeEvent(@Nonnull final AudioTrackChangeEvent audioTrackChangeEvent) {
        // Neither the flag nor the lock applies here, so every track change is queued, even one
        // that arrives before the first start.
        reportAudioTrackEvent(TrackType.Audio, audioTrackChangeEvent.getConsumptionId(),
                audioTrackChangeEvent.getAudioTrackId(), audioTrackChangeEvent.getLanguageCode());
    }

    /**
     * Null ids or a null language pass through as null; only trackType is required.
     */
    private void reportAudioTrackEvent(@Nonnull final TrackType trackType, @Nullable final String consumptionId,
            @Nullable final String trackId, @Nullable final String languageCode) {
        final AudioTrackEvent.Builder builder = new AudioTrackEvent.Builder();
        builder.trackType(trackType)
                .consumptionId(consumptionId)
                .languageCode(languageCode)
                .trackId(trackId);
        // build runs before add, so a missing track type throws before anything is queued.
        mMediaEventQueue.add(builder.build());
    }

    /**
     * When events are collected, they must be packaged into the sink appender expected format.
     * This class represent this format.
     */
    @VisibleForTesting
    static class AudioTrackEvent implements MediaEvent {
        @Nonnull
        private final Track mTrack;

        /**
         * Takes the Track that build created just before this call.
         */
        private AudioTrackEvent(@Nonnull final AudioTrackEvent.Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mTrack = builder.mTrack;
        }

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            // Every event from this reporter carries the Track event type.
            return MediaEventType.Track;
        }

        @Nonnull
        public Track getTrack() {
            return mTrack;
        }

        /**
         * Sub class of the audio-track entity class containing all data regarding the audio-track details
         */
        @VisibleForTesting
        static class Track {
            @Nonnull
            private TrackType mType;
            @Nullable
            private String mConsumptionId;
            @Nullable
            private String mTrackId;
            @Nullable
            private String mLanguage;

            private Track(@Nonnull final TrackType type, @Nullable final String consumptionId,
                          @Nullable final String trackId, @Nullable final String language){
                // Throws NullPointerException with the message type when the builder was given no
                // track type.
                mType = Preconditions.checkNotNull(type, "type");
                mConsumptionId = consumptionId;
                mTrackId = trackId;
                mLanguage = language;
            }

            @Nullable
            public String getConsumptionId() {
                return mConsumptionId;
            }

            @Nullable
            public String getLanguage() {
                return mLanguage;
            }

            @Nullable
            public String getTrackId() {
                return mTrackId;
            }

            @Nonnull
            @JsonProperty("_type")
            public TrackType getType() {
                return mType;
            }
        }

        @VisibleForTesting
        static class Builder {
            /**
             * Filled only by build, then read by the AudioTrackEvent constructor.
             */
            public Track mTrack;
            private TrackType mType;
            private String mTrackId;
            private String mConsumptionId;
            private String mLanguage;

            public Builder consumptionId(@Nullable final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            public Builder trackId(@Nullable final String trackId) {
                mTrackId = trackId;
                return this;
            }

            public Builder trackType(@Nonnull final TrackType trackType) {
                // Rejects null at once, with the same message the Track constructor uses.
                mType = Preconditions.checkNotNull(trackType, "type");
                return this;
            }

            public Builder languageCode(@Nullable final String languageCode) {
                mLanguage = languageCode;
                return this;
            }

            @VisibleForTesting
            MediaEvent build() {
                // Each build makes a new Track from the current values, so changing a field and
                // building again yields a separate event.
                mTrack = new Track(mType, mConsumptionId, mTrackId, mLanguage);
                return new AudioTrackEvent(this);
            }
        }
    }


}
