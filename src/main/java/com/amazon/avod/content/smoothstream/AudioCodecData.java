package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.util.BitUtils;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Strings;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Provides codec data for audio samples of a Smooth Streaming manifest.
 */
class AudioCodecData implements CodecData {
    /** AAC sampling frequencies, ordered by their sampling frequency index. **/
    public static final int[] AAC_SAMPLING_FREQUENCY = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Audio object type for AAC-LC.
     */
    public static final int AACL_AUDIO_OBJECT_TYPE = 2;

    /**
     * Builds the AAC codec configuration from the sample rate and channel count of the quality level.
     * Returns null if the sample rate is not one of the AAC sampling frequencies.
     */
    public static byte[] getAACLConfig(final AudioQualityLevel qualityLevel) {
        // The loop ends with the index equal to the table length when no frequency matches, which
        // the check below relies on. For example, 48000 Hz gives index 3.
        int samplingFrequencyIndex = 0;
        for (; samplingFrequencyIndex < AudioCodecData.AAC_SAMPLING_FREQUENCY.length; samplingFrequencyIndex += 1) {
            if (AAC_SAMPLING_FREQUENCY[samplingFrequencyIndex] == qualityLevel.getSampleRate()) {
                break;
            }
        }

        // If we have a matching frequency, populate the Codec Configuration and return it back.
        byte[] aaclConfig = null;
        // Unlisted sample rates fall through with a null config. The caller then yields no codec
        // data.
        if (samplingFrequencyIndex != AAC_SAMPLING_FREQUENCY.length) {
            final int channels = qualityLevel.getNumChannels();
            // This is the two-byte AAC AudioSpecificConfig. Byte 0 holds the 5-bit object type in
            // its top bits, then the top 3 bits of the 4-bit frequency index. Byte 1 holds the
            // last index bit in its top bit, then the 4-bit channel configuration.
            aaclConfig = new byte[]{0x00, 0x00};

            // Audio object type
            aaclConfig[0] |= BitUtils.createMaskedByte(AACL_AUDIO_OBJECT_TYPE, 0, 3, 5);
            // Sampling frequency index, split across both bytes
            aaclConfig[0] |= BitUtils.createMaskedByte(samplingFrequencyIndex, 1, 0, 3);
            // Worked example: object type 2, 48000 Hz (index 3) and 2 channels give bytes 0x11 and
            // 0x90.
            aaclConfig[1] |= BitUtils.createMaskedByte(samplingFrequencyIndex, 0, 7, 1);
            // Channel configuration
            aaclConfig[1] |= BitUtils.createMaskedByte(channels, 0, 3, 4);
        }

        return aaclConfig;
    }

    /**
     * Returns codec data for a sample
     * @param qualityLevel quality level of the sample
     * @param fragment used for codec data of DDP and Atmos streams
     * @param manifestCodecData codec data used for other non-AAC streams, or for DDP and Atmos when no fragment is given
     * @return the codec data, or null if none is available
     */
    private SampleCodecData getSampleCodecData(final QualityLevel qualityLevel, final @Nullable Fragment fragment, final @Nullable String manifestCodecData) {
        SampleCodecData sampleCodecData = null;
        final AudioQualityLevel aq = (AudioQualityLevel) qualityLevel;

        // If AAC-LC, we construct the codec private data from the sampling rate & num channels
        if (aq.getFourCC().equalsIgnoreCase(AudioStreamType.AACL.getFourCC()) || aq.getFourCC().equalsIgnoreCase(AudioStreamType.AACH.getFourCC())
            || aq.getFourCC().equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())) {
            // AACH and AACHV2 fourCCs take this branch too, so they also get a config with object
            // type 2 built from the manifest sample rate and channel count.
            final byte[] aaclConfig = getAACLConfig((AudioQualityLevel) qualityLevel);
            if (aaclConfig != null) {
                sampleCodecData = new SampleCodecData(aaclConfig, new byte[0], new byte[0]);
            }
        } else if ((fragment != null)
                && (aq.getFourCC().equalsIgnoreCase(AudioStreamType.DDP.getFourCC())
                        || aq.getFourCC().equalsIgnoreCase(AudioStreamType.ATMOS.getFourCC())
                )) {
            // DDP and Atmos take the codec data from the fragment
            final String fragCodecData = fragment.getCodecPrivateData();
            // A null or empty string leaves the result null.
            if (!Strings.isNullOrEmpty(fragCodecData)) {
                sampleCodecData = SampleCodecData.fromHexString(fragCodecData);
            }
        } else {
            // otherwise we use the codec configuration given by the caller
            if (!Strings.isNullOrEmpty(manifestCodecData)) {
                sampleCodecData = SampleCodecData.fromHexString(manifestCodecData);
            }
        }

        return sampleCodecData;
    }

    @Override
    public SampleCodecData getSampleCodecData(final SmoothStreamingURI smoothStreamingURI, final Fragment fragment) {
        // The fragment's own codec private data is passed as the fallback too. So on this path,
        // streams other than AAC, DDP and Atmos also read the fragment. The fragment must not be
        // null here.
        return getSampleCodecData(smoothStreamingURI.getQualityLevel(), fragment, fragment.getCodecPrivateData());
    }

    @Override
    public SampleCodecData getSampleCodecData(final QualityLevel qualityLevel) {
        // Without a fragment, DDP and Atmos fall through to the manifest codec data of the quality
        // level.
        return getSampleCodecData(qualityLevel, null, qualityLevel.getCodecData());
    }

    @Override
    public SampleType getSampleType() {
        return SampleType.AUDIO_SAMPLE;
    }

    @Override
    public long ValidateSample(final ByteBuffer fragment, final long duration, final @Nullable URL sampleUrl)
            throws ContentException {
        // Audio samples are not checked; the given duration is returned unchanged.
        return duration;
    }
}
