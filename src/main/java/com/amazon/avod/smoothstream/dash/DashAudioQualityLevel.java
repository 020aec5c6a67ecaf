/*
 * Presents a DASH adaptation set, given as a manifest JNI handle and a native pointer, as an audio
 * quality level. Every audio getter forwards to the DashQualityLevel base. Only the channel count
 * adds logic, falling back to a format-based value when the manifest gives none. toString gathers
 * every property for logging.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

/**
 * An {@link AudioQualityLevel} implementation for DASH fragmented content.
 */
public class DashAudioQualityLevel extends DashQualityLevel implements AudioQualityLevel {

    /**
     * Create the audio quality level.
     */
    public DashAudioQualityLevel(@Nonnull final DashManifestJni dashManifestJni, final long dashAdaptationSetPtr, final boolean isDrmRequired) {
        super(dashManifestJni, dashAdaptationSetPtr, isDrmRequired);
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        return super.getAudioFormat();
    }

    @Override
    public int getAudioTag() {
        return super.getAudioTag();
    }

    @Override
    public int getBitsPerSample() {
        return super.getBitsPerSample();
    }

    @Override
    public int getNumChannels() {
        int numberChannels = super.getNumChannels();
        // A count of zero or less means the manifest had no usable channel configuration; a
        // manifest value such as 2 or 6 is returned as is.
        if (numberChannels > 0) {
            return numberChannels;
        }
        DLog.devf("Unable to find valid channel config in manifest, falling back to hard-code based on fourCC");
        // Fallback by format: AC_3_5_1 and AC_3_7_1 both give 6, and any other format gives 2, so
        // the result is always positive.
        switch (getAudioFormat()) {
            case AC_3_5_1:
            case AC_3_7_1:
                return 6;
            default:
                return 2;
        }
    }

    @Override
    public int getSampleRate() {
        return super.getSampleRate();
    }

    @Override
    public String toString() {
        // Because this calls getNumChannels, a manifest without channel data logs the fallback
        // message each time the object is printed.
        return MoreObjects.toStringHelper(this)
                .add("codec", getCodecData())
                .add("fourCC", getFourCC())
                .add("bitrate", getBitrate())
                .add("nalUnit", getNalUnitlengthField())
                .add("timeScale", getTimeScale())
                .add("audioTag", getAudioTag())
                .add("audioFormat", getAudioFormat())
                .add("numberChannels", getNumChannels())
                .add("sampleRate", getSampleRate())
                .add("bitsPerSample", getBitsPerSample())
                .toString();
    }
}
