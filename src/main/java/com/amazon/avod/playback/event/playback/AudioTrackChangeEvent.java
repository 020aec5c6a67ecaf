/*
 * A playback event reporting a new audio language code and track id; either may be null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This event is fired to indicate that the current audio track reported by the media source has
 * changed.
 */
public class AudioTrackChangeEvent extends PlaybackEvent {
    @Nullable
    private final String mLanguageCode;
    @Nullable
    private final String mAudioTrackId;

    @Nullable
    private final String mConsumptionId;

    /**
     * Language, consumption id and track id are three adjacent nullable Strings, so swapped
     * arguments still compile.
     */
    public AudioTrackChangeEvent(@Nonnull final TimeSpan eventTimeStamp,
            @Nullable final String newLanguage, @Nullable final String consumptionId, @Nullable String audioTrackId) {
        // The consumption id is kept here rather than passed to the base, and the override below
        // returns it.
        super(eventTimeStamp);
        mLanguageCode = newLanguage;
        mAudioTrackId = audioTrackId;
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Override
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }
}
