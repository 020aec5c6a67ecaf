package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * The codec data of one stream's samples, and the check that a sample fits it.
 */
public interface CodecData {
    SampleCodecData getSampleCodecData(SmoothStreamingURI smoothStreamingURI, Fragment fragment);

    SampleCodecData getSampleCodecData(QualityLevel qualityLevel);

    SampleType getSampleType();

    long ValidateSample(ByteBuffer fragment, long duration, @Nullable URL sampleUrl) throws ContentException;
}
