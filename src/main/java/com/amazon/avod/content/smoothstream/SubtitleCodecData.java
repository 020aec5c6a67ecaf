/*
 * CodecData for subtitle streams that does no sample processing. Validation passes the timestamp
 * through, the sample type is always subtitle, and both codec-data lookups return null.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/** Custom {@link CodecData} for subtitle streams.
 */
class SubtitleCodecData implements CodecData {
    /**
     * Ignores the sample and base URL, never throws, and returns the given timestamp unchanged.
     */
    @Override
    public long ValidateSample(ByteBuffer sample, long timestampNanos,
            @Nullable URL baseUrl) throws ContentException {
        return timestampNanos;
    }

    @Override
    public SampleType getSampleType() {
        return SampleType.SUBTITLE_SAMPLE;
    }

    @Override
    public SampleCodecData getSampleCodecData(SmoothStreamingURI url, Fragment currentFragment) {
        return null;
    }

    @Override
    public SampleCodecData getSampleCodecData(QualityLevel qualityLevel) {
        return null;
    }
}
