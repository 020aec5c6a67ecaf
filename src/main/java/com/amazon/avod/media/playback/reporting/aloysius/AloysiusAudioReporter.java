package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Reports collected audio-volume information to the {@link MediaEventQueue}.
 */
public class AloysiusAudioReporter implements VolumeChangeListener, MediaEventProducer {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nonnull
    private final VolumeManager mVolumeManager;

    /**
     * Creates an {@link AloysiusAudioReporter}
     *
     * @param mediaEventQueue See {@link MediaEventQueue}.
     * @param volumeManager See {@link VolumeManager}.
     */
    public AloysiusAudioReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final VolumeManager volumeManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");

        // Listening starts as soon as the object is built; a further initialize() call would call
        // startListening again.
        initialize();
    }

    @Override
    public void initialize() {
        mVolumeManager.startListening(this);
    }

    @Override
    public void terminate() {
        mVolumeManager.stopListening();
    }

    @Override
    public void onVolumeChange(final int oldVolume, final int newVolume) {
        // An event is queued only when oldVolume and newVolume differ, and the value queued is
        // newVolume, not oldVolume.
        if (oldVolume != newVolume) {
            addEventToQueue(newVolume);
        }
    }

    @Override
    public void produce() {
        // Unlike onVolumeChange, this reports the current volume even when it has not changed.
        addEventToQueue(mVolumeManager.getCurrentVolume());
    }

    private void addEventToQueue(final int volume) {
        mMediaEventQueue.add(createMediaEvent(volume));
    }

    private MediaEvent createMediaEvent(final int volume) {
        final AudioMediaEvent.Builder builder = new AudioMediaEvent.Builder();
        return builder
                .volume(getSanitizedQuantileVolume(volume))
                .build();
    }

    // Converts the volume into a percentage of the maximum volume, clamped to 0..100.
    private int getSanitizedQuantileVolume(final int volume) {
        // Float division, e.g. volume 7 of maximum 15 gives 46.67, floored to 46. A maximum of 0
        // gives Infinity (clamped to 100) or NaN (cast to 0).
        final int rawQuantileVolume = (int) Math.floor((float) volume / mVolumeManager.getMaximumVolume() * 100);
        // Negative inputs clamp to 0, so Builder.volume never sees a value outside 0..100.
        if (rawQuantileVolume < 0) {
            return 0;
        } else if (rawQuantileVolume > 100){
            return 100;
        } else {
            return rawQuantileVolume;
        }
    }

    /**
     * Data entity class containing a single audio-volume entry.
     */
    @VisibleForTesting
    static class AudioMediaEvent implements MediaEvent {
        private final int mVolume;

        private AudioMediaEvent(@Nonnull final Builder builder) {
            mVolume = Preconditions.checkNotNull(builder, "builder").mVolume;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Audio;
        }

        @Nonnegative
        public int getVolume() {
            return mVolume;
        }

        private static class Builder {
            /**
             * -1 marks "unset"; volume() only accepts 0..100, so -1 can never be set explicitly.
             */
            private int mVolume = -1;

            public Builder volume(final int volume) {
                Preconditions.checkArgument(volume >= 0 && volume <= 100,
                        "volume values must be in between 0 and 100");
                mVolume = volume;
                return this;
            }

            public MediaEvent build() {
                // build() throws IllegalArgumentException if volume() was never called.
                Preconditions.checkArgument(mVolume != -1, "volume isn't defined");
                return new AudioMediaEvent(this);
            }
        }
    }
}
