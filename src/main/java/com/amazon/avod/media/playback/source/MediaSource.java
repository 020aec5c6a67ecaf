package com.amazon.avod.media.playback.source;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleHolder;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The samples of one track, buffered between the content that submits them and the decoder
 * pipeline that reads them in order.
 */
public interface MediaSource {
    /**
     * @return the presentation time of the current sample, in microseconds
     */
    long getSampleTimeUs();

    /**
     * Copies the current sample, adapted for the decoder, into the buffer.
     *
     * @return the metadata of the sample
     */
    @Nullable
    SampleMetadata readSampleData(@Nonnull ByteBuffer buffer) throws PlaybackException;

    /**
     * Moves on to the next sample.
     */
    void advance();

    /**
     * @return whether a sample is ready to be read
     */
    boolean hasNext();

    /**
     * @return whether the end of the stream has been read
     */
    boolean hasReadEndOfStream();

    /**
     * Drops every buffered sample.
     */
    void flush();

    /**
     * Releases the source; it is not used afterwards.
     */
    void dispose();

    /**
     * @return whether more samples may be submitted
     */
    boolean hasCapacityForMoreSamples();

    /**
     * Adds a sample at the end of the buffer.
     */
    void submitSample(@Nonnull SampleHolder sampleHolder) throws PlaybackException;

    /**
     * @return the duration of the buffered samples, in microseconds
     */
    long getBufferedTimeUs();

    /**
     * @return the longest duration the buffer holds, in microseconds
     */
    long getCapacityUs();

    long getBufferedBytes();

    long getCapacityBytes();

    /**
     * @return when the last sample was submitted, in nanoseconds of the system clock
     */
    long getLastSubmittedTimeInNanos();
}
