package com.amazon.avod.playback;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Told when the player switches from one audio track to another.
 */
public interface AudioTrackChangeListener {
    /**
     * How an audio track change ended.
     */
    enum Status {
        SUCCESS,
        FAILURE
    }

    void onAudioTrackChangeStarted(@Nonnull Optional<String> fromTrackId, @Nonnull Optional<String> toTrackId);

    void onAudioTrackChangeCompleted(@Nonnull Status status);
}
