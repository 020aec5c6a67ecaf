package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * This class centralizes the playback status received from the native ITS renderer.
 * It interprets some basic fields which it makes available through public type-safe methods.
 * Individual types of playback status should only be consumed through the corresponding public methods.
 */
public final class NativePlaybackStatus {

    /**
     * The numeric code in ITS representing successful operation/execution.
     */
    public static final int NATIVE_STATUS_OK = 0;

    // Byte offsets of the individual status values within the shared source buffer.
    private static final int LAST_RENDERED_TIMESTAMP = 0;

    private static final int LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER = 8;

    private static final int LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER = 16;

    private static final int SAMPLES_IN_AUDIO_BUFFER = 24;

    private static final int SAMPLES_IN_VIDEO_BUFFER = 32;

    private static final int BYTES_IN_AUDIO_BUFFER = 40;

    private static final int BYTES_IN_VIDEO_BUFFER = 48;

    private static final int SCALED_AUDIO_DELIVERY_FPS = 56;

    /**
     * FPS that the audio/video were delivered to renderer with.  Units are scaled by 1 million.
     */
    private static final int SCALED_VIDEO_DELIVERY_FPS = 64;

    private static final int SCALED_AUDIO_RENDERING_FPS = 72;

    /**
     * FPS that the audio/video are being rendered at.  Units are scaled by 1 million.
     */
    private static final int SCALED_VIDEO_RENDERING_FPS = 80;

    private static final int AUDIO_BITRATE = 96;

    private static final int VIDEO_BITRATE = 104;

    private static final int MOST_RECENT_ERROR_CODE = 112;

    /**
     * Every slot is an 8-byte long. This one fills the gap between offsets 80 and 96, so the
     * buffer must hold at least 120 bytes.
     */
    private static final int END_OF_STREAM_STATUS = 88;

    // It just needs to be greater than any reasonable video size.
    private static final long IMPOSSIBLY_LARGE_TIMESTAMP_US = TimeSpan.fromHours(1000000).getTotalMicroseconds();

    /**
     * Guards mSourceBuffer. init and every read or write take it, so no access sees a buffer whose
     * byte order has not been set yet.
     */
    private final Object mMutex = new Object();
    private ByteBuffer mSourceBuffer;

    /**
     * Absolute read, so the buffer position never moves. Before init this throws
     * IllegalStateException.
     */
    private long getValueFromBuffer(final int offset) {
        synchronized (mMutex) {
            Preconditions.checkState(mSourceBuffer != null);
            return mSourceBuffer.getLong(offset);
        }
    }

    private void setValueToBuffer(final int offset, final long value) {
        synchronized (mMutex) {
            Preconditions.checkState(mSourceBuffer != null);
            mSourceBuffer.putLong(offset, value);
        }
    }

    /**
     * @return the most recent error code reported by the ITS renderer
     */
    public int checkRendererError() {
        // Narrowing keeps only the low 32 bits of the stored long.
        return (int)this.getValueFromBuffer(MOST_RECENT_ERROR_CODE);
    }

    /**
     * @return the bitrate at which audio/video is being delivered to the renderer
     */
    public int getBitrate(final SampleType sampleType) {
        return (int) getValueFromBuffer((sampleType == SampleType.VIDEO_SAMPLE) ? VIDEO_BITRATE : AUDIO_BITRATE);
    }

    /**
     * @return the amount of audio/video that has been delivered, in FPS
     */
    public double getDeliveryFPS(final SampleType sampleType) {
        // Stored values are scaled by one million, so 29970000 reads as 29.97.
        return getValueFromBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ? SCALED_VIDEO_DELIVERY_FPS : SCALED_AUDIO_DELIVERY_FPS)) / 1000000.0;
    }

    /**
     * @return The last rendered timestamp in nanoseconds.
     * @throws InvalidRendererTimestampException if the last rendered timestamp is 0, negative or
     * impossibly large.
     */
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        final long lastRenderedTimeStampInUs = getValueFromBuffer(LAST_RENDERED_TIMESTAMP);
        if (lastRenderedTimeStampInUs > IMPOSSIBLY_LARGE_TIMESTAMP_US || lastRenderedTimeStampInUs <= 0) {
            throw new InvalidRendererTimestampException(
                String.format(
                        "Invalid last rendered timestamp: %d microseconds", lastRenderedTimeStampInUs));
        }
        // The upper bound is 1,000,000 hours, or 3.6e15 us. Times 1000 that gives 3.6e18 ns, still
        // below Long.MAX_VALUE, so this conversion cannot saturate for any accepted value.
        return TimeUnit.MICROSECONDS.toNanos(lastRenderedTimeStampInUs);
    }

    /**
     * @param sampleType the type of stream
     * @return the last timestamp in nanoseconds that was passed to the native renderer
     */
    public long getLastTimeStampPassedToRendererInNanos(final SampleType sampleType) {
        final long timeStampPassedToRendererInUs = getValueFromBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ?
                LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER :
                LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER));
        // A negative stored value is reported as 0.
        return TimeUnit.MICROSECONDS.toNanos(Math.max(0, timeStampPassedToRendererInUs));
    }

    public long getNumberOfBytesInQueue(final SampleType sampleType) {
        return getValueFromBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ? BYTES_IN_VIDEO_BUFFER : BYTES_IN_AUDIO_BUFFER));
    }

    /**
     * @return The number of samples that we currently have buffered and are waiting to be rendered
     */
    public long getNumberOfSamplesInQueue(final SampleType sampleType) {
        return getValueFromBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ? SAMPLES_IN_VIDEO_BUFFER : SAMPLES_IN_AUDIO_BUFFER));
    }

    /**
     * @return the amount of audio/video that has been rendered (from the renderer's perspective), in FPS.
     */
    public double getRenderingFPS(final SampleType sampleType) {
        return getValueFromBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ? SCALED_VIDEO_RENDERING_FPS : SCALED_AUDIO_RENDERING_FPS)) / 1000000.0;
    }

    /**
     * @return true if the native renderer reports that both audio & video have reached EOS status
     */
    public boolean haveStreamsReachedEnd() {
        final long streamStatus = getValueFromBuffer(END_OF_STREAM_STATUS);

        // Bit 0 flags audio EOS, bit 1 flags video EOS; any other bit is invalid.
        if ((streamStatus & (~0x03)) != 0) {
            DLog.errorf("INVALID STREAM STATUS FLAGS: 0x%x read from the source buffer", streamStatus);
        } else if(streamStatus != 0) {
            DLog.devf((streamStatus == 1) ? "Audio stream has reached EOS" : (streamStatus == 2) ? "Video stream has reached EOS" : "Audio and video streams have both reached EOS");
        }

        // Only 3 counts as end of stream. A value with any invalid bit set is logged above and
        // returns false, even if bits 0 and 1 are both set.
        return streamStatus == 3;
    }


    /**
     * Must run before any getter or setter. Setting the byte order changes the caller's buffer as
     * well, since the same object is kept rather than a copy.
     */
    public void init(final ByteBuffer sourceBuffer) {
        synchronized (mMutex) {
            mSourceBuffer = Preconditions.checkNotNull(sourceBuffer);
            // Java's byte buffers are big-endian by default; the status values are read and written little-endian.
            mSourceBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * @param sampleType the type of stream
     * @param timestampInNanos the timestamp in nanoseconds that will be passed to the native renderer
     */
    public void setLastTimeStampPassedToRenderInNanos(final SampleType sampleType, final long timestampInNanos) {
        // Sub-microsecond precision is truncated, so 1999 ns is stored as 1 us. Negative input is
        // stored as 0.
        final long timeStampPassedToRendererInUs = TimeUnit.NANOSECONDS.toMicros(Math.max(0, timestampInNanos));
        setValueToBuffer(((sampleType == SampleType.VIDEO_SAMPLE) ? LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER : LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER),
                timeStampPassedToRendererInUs);
    }

    @Override
    public String toString() {

        String renderedTimestampString = "INVALID";
        try {
            // Shows millisecond resolution as seconds: 1234567000 ns becomes 1234 ms and prints as
            // 1.234s. An invalid timestamp leaves "INVALID" in place.
            renderedTimestampString = String.format("%.03fs", TimeUnit.NANOSECONDS.toMillis(getLastRenderedTimeStampInNanos()) / 1e3f);
        } catch (final InvalidRendererTimestampException ignored) {
        }

        final String isFinal;
        // Each getter takes the lock on its own, so the fields in this string may be read at
        // different moments rather than as one snapshot. Before init this throws
        // IllegalStateException.
        final long streamStatus = getValueFromBuffer(END_OF_STREAM_STATUS);
        if (streamStatus == 0) {
            isFinal = "false";
        } else if (streamStatus == 1) {
            isFinal = "audio";
        } else if (streamStatus == 2) {
            isFinal = "video";
        } else if (streamStatus == 3) {
            isFinal = "audio and video";
        } else {
            isFinal = "INVALID";
        }

        return String.format(
                "LastSubmitted=(%.03fs,%.03fs) LastRendered=%s BufferedSamples=(%d,%d) BufferedBytes=(%d,%d) DeliveryFPS=(%.03f,%.03f) RenderingFPS=(%.03f,%.03f) Bitrate=(%d,%d) ReachedEndOfStream: %s",
                TimeUnit.NANOSECONDS.toMillis(getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE)) / 1e3f, TimeUnit.NANOSECONDS.toMillis(getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE)) / 1e3f,
                renderedTimestampString,
                getNumberOfSamplesInQueue(SampleType.AUDIO_SAMPLE), getNumberOfSamplesInQueue(SampleType.VIDEO_SAMPLE),
                getNumberOfBytesInQueue(SampleType.AUDIO_SAMPLE), getNumberOfBytesInQueue(SampleType.VIDEO_SAMPLE),
                getDeliveryFPS(SampleType.AUDIO_SAMPLE), getDeliveryFPS(SampleType.VIDEO_SAMPLE),
                getRenderingFPS(SampleType.AUDIO_SAMPLE), getRenderingFPS(SampleType.VIDEO_SAMPLE),
                getBitrate(SampleType.AUDIO_SAMPLE), getBitrate(SampleType.VIDEO_SAMPLE),
                isFinal
        );
    }
}
