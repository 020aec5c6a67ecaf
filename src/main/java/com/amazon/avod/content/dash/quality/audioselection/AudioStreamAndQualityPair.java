/*
 * Holds one audio stream and the quality level chosen from it, as returned by
 * AudioStreamAndQualitySelector.select(). Both fields are final and are checked for null at
 * construction, so the getters never return null.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An audio stream together with the quality level chosen from it.
 */
public class AudioStreamAndQualityPair {
    private final StreamIndex mAudioStream;
    private final AudioQualityLevel mAudioQualityLevel;

    public AudioStreamAndQualityPair(@Nonnull final StreamIndex audioStream, @Nonnull final AudioQualityLevel audioQualityLevel) {
        // A null argument fails at once with a NullPointerException naming the parameter.
        mAudioStream = Preconditions.checkNotNull(audioStream, "audioStream");
        mAudioQualityLevel = Preconditions.checkNotNull(audioQualityLevel, "audioQualityLevel");
    }

    @Nonnull
    public StreamIndex getAudioStream() {
        return mAudioStream;
    }

    @Nonnull
    public AudioQualityLevel getAudioQualityLevel() {
        return mAudioQualityLevel;
    }

    @Override
    public String toString() {
        // Only the stream's index goes into the text, not the whole stream, while the quality
        // level uses its own toString().
        return MoreObjects.toStringHelper(this)
                .add("audioStream", mAudioStream.getIndex())
                .add("audioQualityLevel", mAudioQualityLevel)
                .toString();
    }
}
