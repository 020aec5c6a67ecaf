/*
 * Checks that a video sample laid out as a series of [4-byte length, NAL payload] units adds up
 * exactly to the expected sample size, then rewinds the buffer for the caller. Each unit is
 * counted as a 4-byte start-code prefix plus its payload. The two getSampleCodecData methods parse
 * hex codec data from a fragment or a quality level, and return null when that string is null or
 * empty.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Strings;

import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Representation of video codec-specific data.
 *
 * <p>Validates NAL data in format [length,data] against the expected sample size.
 */
class VideoCodecData implements CodecData
{
    /**
     * Only its length of 4 is used here: each NAL unit is counted as this prefix plus its payload.
     */
    private static final byte[] NAL_UNIT_PREFIX = {0x00, 0x00, 0x00, 0x01};

    @Override
    public long ValidateSample(final ByteBuffer src, final long sampleSize, @Nullable final URL url) throws ContentException
    {
        long totalCopied = 0;
        // The loop runs only while more than 4 bytes remain, so a tail of 4 bytes or fewer is
        // never read and adds nothing to totalCopied.
        while (src.remaining() > Integer.SIZE / Byte.SIZE) {
            // Make sure we have space for the length field.
            final int naluLength = src.getInt();
            // A zero or negative length would stall the position or move it backwards, so it is
            // rejected at once.
            if (naluLength <= 0) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                                           String.format(Locale.US, "Read bogus NAL size from sample! %s", naluLength), null, url);
            }
            // Example: payloads of 10 and 20 bytes give (4+10) + (4+20) = 38. The input holds
            // 4+10+4+20 = 38 bytes as well, because each length field is the same size as the
            // prefix that replaces it.
            totalCopied += NAL_UNIT_PREFIX.length + naluLength;
            // Capture the size after the write is completed for more useful error reporting.
            if (totalCopied > sampleSize) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                                           String.format(Locale.US, "NAL copy exceeds sample size (size after copy = %d, max sample size = %d)", totalCopied, sampleSize), null, url);
            }
            // Make sure we have enough bytes left in the input.
            if (naluLength > src.remaining()) {
                throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                                       String.format(Locale.US, "NAL copy exceeds buffer size (NAL length = %d, src length = %d", naluLength, src.remaining()), null, url);
            }
            // Skip over the NAL unit.
            ((Buffer) src).position(src.position() + naluLength);
        }
        // Catches a sample that ends short of sampleSize, for example because of a trailing tail
        // of 4 bytes or fewer, which the loop never counts.
        if (totalCopied != sampleSize) {
            throw new ContentException(ContentException.ContentError.CANNOT_WRITE_ADAPTED_SAMPLE,
                                       String.format(Locale.US, "Sample copy expected and actual size did not match (actual size = %d, expected size = %d)", totalCopied, sampleSize), null, url);
        }
        ((Buffer) src).rewind();
        // Returned only when it equals sampleSize. The rewind beforehand sets the position to zero
        // and clears any mark.
        return totalCopied;
    }

    @Override
    public SampleCodecData getSampleCodecData(final SmoothStreamingURI fragmentUri, final Fragment fragment)
    {
        SampleCodecData sampleCodecData;

        final String codecPrivateData = fragment.getCodecPrivateData();
        if (!Strings.isNullOrEmpty(codecPrivateData)) {
            // Used only when the fragment carries codec private data. Otherwise the result is
            // null.
            sampleCodecData = SampleCodecData.fromHexString(codecPrivateData);
        } else {
            sampleCodecData = null;
        }
        return sampleCodecData;
    }

    @Override
    public SampleCodecData getSampleCodecData(final QualityLevel qualityLevel)
    {
        SampleCodecData sampleCodecData;

        final String videoHexCodecData = qualityLevel.getCodecData();
        if (!Strings.isNullOrEmpty(videoHexCodecData)) {
            // Same rule as the fragment overload, but the data comes from the manifest quality
            // level.
            sampleCodecData = SampleCodecData.fromHexString(videoHexCodecData);
        } else {
            sampleCodecData = null;
        }
        return sampleCodecData;
    }

    @Override
    public SampleType getSampleType()
    {
        return SampleType.VIDEO_SAMPLE;
    }
}
