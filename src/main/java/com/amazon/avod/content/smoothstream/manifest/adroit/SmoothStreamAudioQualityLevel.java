/*
 * Wraps a parsed audio quality level and exposes it as an AudioQualityLevel. Channel count, sample
 * rate, bits per sample and audio tag are delegated to the wrapped object. The FourCC is replaced
 * with the Atmos FourCC when the wrapped level reports Atmos, and the audio format is derived from
 * that FourCC. Equality and hashing extend the base class's with the wrapped level.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;

import javax.annotation.Nonnull;

/**
 * SmoothStreaming wrapped {@link AudioQualityLevel}
 */
public class SmoothStreamAudioQualityLevel extends SmoothStreamQualityLevel implements AudioQualityLevel {

    /**
     * The same object is passed to the base class; it is kept here with its audio-specific type so
     * the audio getters and the Atmos check can use it.
     */
    private final com.amazon.avod.playback.smoothstream.AudioQualityLevel mAudioQualityLevel;

    public SmoothStreamAudioQualityLevel(final com.amazon.avod.playback.smoothstream.AudioQualityLevel audioQualityLevel,
                                         final int qualityLevelIndex,
                                         final long index) {
        super(audioQualityLevel, qualityLevelIndex, index);
        mAudioQualityLevel = audioQualityLevel;
    }

    /**
     * @return true if obe is a SmoothStreamAudioQualityLevel of the same class that is equal to this
     * in its base fields and in the wrapped audio quality level.
     */
    @Override
    public boolean equals(final Object obe) {
        if (this == obe) {
            return true;
        }
        if ((null == obe) || (getClass() != obe.getClass())) {
            return false;
        }

        // The base class compares its own fields first, so two wrappers must match there before
        // the wrapped levels are compared.
        if (!super.equals(obe)) {
            return false;
        }

        final SmoothStreamAudioQualityLevel audioQualityLevel = (SmoothStreamAudioQualityLevel) obe;
        if (null != mAudioQualityLevel) {
            return mAudioQualityLevel.equals(audioQualityLevel.mAudioQualityLevel);
        } else {
            return null == audioQualityLevel.mAudioQualityLevel;
        }
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Goes through getFourCC() rather than the base value, so an Atmos level maps to the audio
        // format of the Atmos FourCC.
        return AudioTrackUtils.convertFourCCToAudioFormat(getFourCC(), null);
    }

    @Override
    public int getAudioTag() {
        return mAudioQualityLevel.getAudioTag();
    }

    @Override
    public int getBitsPerSample() {
        return mAudioQualityLevel.getBitsPerSample();
    }

    @Nonnull
    @Override
    public String getFourCC() {
        final String fourCC;
        // A null wrapped level falls back to the base FourCC instead of failing, matching the null
        // handling in equals and hashCode.
        if ((null != mAudioQualityLevel) && (mAudioQualityLevel.isAtmos())) {
            fourCC = AudioStreamType.ATMOS.getFourCC();
        } else {
            fourCC = super.getFourCC();
        }
        return fourCC;
    }

    @Override
    public int getNumChannels() {
        return mAudioQualityLevel.getNumChannels();
    }

    @Override
    public int getSampleRate() {
        return mAudioQualityLevel.getSampleRate();
    }

    @Override
    public int hashCode() {
        final int result = super.hashCode();
        // A null wrapped level adds 0, consistent with equals treating two null levels as equal.
        return 31 * result + ((null != mAudioQualityLevel) ? mAudioQualityLevel.hashCode() : 0);
    }
}
