package com.amazon.avod.media.playback.render;

import android.media.AudioTrack;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Contains the {@link AudioTrack} itself and metadata around it (its buffer size in
 * microseconds and in bytes), so that this info can be obtained directly from the sink.
 */
public class AudioTrackWrapper {

    private final AudioTrack mAudioTrack;

    /**
     * Both sizes are fixed at construction and never checked against each other.
     */
    private final long mAudioTrackBufferSizeUs;

    private final long mAudioTrackBufferSizeBytes;

    public AudioTrackWrapper(@Nonnull final AudioTrack audioTrack,
                             final long audioTrackBufferSizeUs,
                             final long audioTrackBufferSizeBytes) {
        // A null track throws NullPointerException before either size is checked.
        mAudioTrack = Preconditions.checkNotNull(audioTrack, "audioTrack");
        // Zero or negative sizes throw IllegalStateException rather than IllegalArgumentException,
        // so both getters always return positive values.
        Preconditions.checkState(audioTrackBufferSizeUs > 0, "audioTrackBufferSizeUs");
        mAudioTrackBufferSizeUs = audioTrackBufferSizeUs;
        Preconditions.checkState(audioTrackBufferSizeBytes > 0, "audioTrackBufferSizeBytes");
        mAudioTrackBufferSizeBytes = audioTrackBufferSizeBytes;
    }

    @Nonnull
    public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    public long getAudioTrackBufferSizeBytes() {
        return mAudioTrackBufferSizeBytes;
    }

    public long getAudioTrackBufferSizeUs() {
        return mAudioTrackBufferSizeUs;
    }
}
