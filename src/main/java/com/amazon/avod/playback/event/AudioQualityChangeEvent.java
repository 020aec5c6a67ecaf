/*
 * Carries the new audio bitrate and format, stamped with the time the caller passes on to
 * PlaybackEvent. The fields are final, so the event cannot change after it is built.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;
import javax.annotation.Nonnull;

/**
 * Playback Event indicating that the audio quality at the play head changed.
 */
public class AudioQualityChangeEvent extends PlaybackEvent {
    private final int mBitrate;
    private final AudioFormat mAudioFormat;

    public AudioQualityChangeEvent(@Nonnull final TimeSpan eventTimeStamp,
                                   final int bitrate,
                                   @Nullable final AudioFormat audioFormat) {
        super(eventTimeStamp);
        mBitrate = bitrate;
        // The format may be null and is stored as given, so readers must handle null.
        mAudioFormat = audioFormat;
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nullable
    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }
}
