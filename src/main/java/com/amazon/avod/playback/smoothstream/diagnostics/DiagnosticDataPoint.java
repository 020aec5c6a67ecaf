package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A point in time data point. This class is used to track data points obtained at time stamps and
 * is the basis for all analysis graphs used in the video view diagnostics.
 */
class DiagnosticDataPoint extends DataPoint {
    /** Download rate in bits per second. */
    private final long mDownloadBitsPerSecond;
    /** Average download rate in bits per second. */
    private final long mAverageDownloadBitsPerSecond;

    /**
     * Both buffer durations are kept in nanoseconds exactly as passed in. Nothing here converts or
     * range-checks them.
     */
    private final long mNativeBufferInNanoseconds;
    private final long mInMemoryBufferInNanoseconds;

    /** Bit rate of stream at the time of the data point. */
    private final int mBitrate;

    /** Fragment type of the stream being rendered. */
    private final FragmentType mFragmentType;
    /** Stream type of the stream being rendered. */
    private final StreamType mStreamType;
    /** Server to client latency for the stream we're rendering. */
    private final long mLatencyInNanos;

    /** Bitrate cap at the time of the data point, present if a cap is in place. */
    private final Optional<Integer> mBitrateCap;

    /** Human readable reason for bit rate cap. */
    private final Optional<String> mBitrateCapDescription;

    /**
     * Constructor for DiagnosticDataPoint. Sets playhead time stamp.
     * @param timeStamp the time stamp of this data point.
     * @param bitrate the current bitrate at the time of the data point.
     * @param bitrateCap the cap of the bitrate at the time of the data point. Present if there is a
     * bitrate cap in place.
     * @param bitrateCapDescription human readable reason for the bitrate cap.
     * @param downloadBitsPerSecond the current download bits per second of the stream.
     * @param averageDownloadBitsPerSecond the average download bits per second of the stream.
     * @param nativeBufferInNanoseconds the current buffer of the native player, this represents
     * how many video fragments are in the platforms native player.
     * @param inMemoryBufferInNanoseconds the current buffer of the in memory player, this
     * represents how many video fragments are in the players memory.
     * @param fragmentType the fragment type of the data point.
     * @param streamType stream type of the data point.
     * @param latencyInNanos server to client latency of the stream.
     */
    public DiagnosticDataPoint(final TimeSpan timeStamp, final int bitrate,
            @Nonnull final Optional<Integer> bitrateCap, @Nonnull final Optional<String> bitrateCapDescription,
            final long downloadBitsPerSecond, final long averageDownloadBitsPerSecond,
            final long nativeBufferInNanoseconds, final long inMemoryBufferInNanoseconds,
            final FragmentType fragmentType, final StreamType streamType,
            final long latencyInNanos) {
        // The base class holds the time stamp. compareTo, equals and hashCode all look at it
        // first.
        super(timeStamp);
        mBitrate = bitrate;
        // Null is rejected with a NullPointerException at construction. "No cap" must be passed as
        // an absent Optional, never as null.
        mBitrateCap = Preconditions.checkNotNull(bitrateCap, "bitrateCap");
        mBitrateCapDescription = Preconditions.checkNotNull(bitrateCapDescription, "bitrateCapDescription");
        mDownloadBitsPerSecond = downloadBitsPerSecond;
        mAverageDownloadBitsPerSecond = averageDownloadBitsPerSecond;
        mNativeBufferInNanoseconds = nativeBufferInNanoseconds;
        mInMemoryBufferInNanoseconds = inMemoryBufferInNanoseconds;
        mFragmentType = fragmentType;
        mStreamType = streamType;
        mLatencyInNanos = latencyInNanos;
    }

    @Override
    public int compareTo(final DataPoint rhs) {
        // The argument must be a DiagnosticDataPoint, otherwise this throws
        // IllegalArgumentException. A sorted set of these points cannot be mixed with other
        // DataPoint subclasses.
        Preconditions.checkArgument(rhs instanceof DiagnosticDataPoint,
                "point must be instance of DiagnosticsDataPoint");
        DiagnosticDataPoint diagnosticDataPoint = (DiagnosticDataPoint)rhs;
        // First sort by time stamp

        int result = super.compareTo(rhs);
        // Ties on time stamp are broken by bitrate, then by fragment type. Two points that differ
        // only in download rate, buffer, stream type, latency or cap therefore compare as 0, and a
        // TreeSet keeps only the first one added.
        if (result == 0) {
            // First sort in ascending order by bit rate. In the case of overlapping data points,
            // this allows the lower bit rate series to be drawn first and the higher bit rate
            // series drawn over top since Android Canvas draws in order.
            result = mBitrate - diagnosticDataPoint.getBitrate();
            // The fragment type's getValue() decides the order, not the enum's declaration order.
            if (result == 0) {
                // Additionally, we need to make sure that we don't drop separate audio and video
                // data points that fall at the same time for the same bit rate.
                result = mFragmentType.getValue() - diagnosticDataPoint.getFragmentType().getValue();
            }
        }

        // Negative means this point sorts before rhs. Positive means after, and 0 means the same
        // slot in a sorted set.
        return result;
    }

    @Override
    public boolean equals(final Object object) {
        boolean equality = true;

        if (this != object) {
            // Equality requires the exact same runtime class and a true super.equals. A subclass
            // instance is never equal to a plain DiagnosticDataPoint.
            if (object == null || getClass() != object.getClass() || !super.equals(object)) {
                equality = false;
            } else {
                final DiagnosticDataPoint data = (DiagnosticDataPoint)object;
                // Only time stamp, bitrate and fragment type take part, the same keys compareTo
                // uses. The remaining fields never affect equality.
                if (!Objects.equal(mTimeStamp, data.mTimeStamp) || !Objects.equal(mBitrate, data.mBitrate)
                        || !Objects.equal(mFragmentType, data.mFragmentType)) {
                    equality = false;
                }
            }
        }

        return equality;
    }

    /**
     * @return the averageDownloadRate
     */
    public long getAverageDownloadRate() {
        return mAverageDownloadBitsPerSecond;
    }

    /**
     * @return the bitrate
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * @return the bitrate cap, present if a cap is in place
     */
    @Nonnull
    public Optional<Integer> getBitrateCap() {
        return mBitrateCap;
    }

    /**
     * @return the bitrateCapDescription
     */
    @Nonnull
    public Optional<String> getBitrateCapDescription() {
        return mBitrateCapDescription;
    }

    /**
     * @return the downloadRate
     */
    public long getDownloadRate() {
        return mDownloadBitsPerSecond;
    }

    /**
     * @return current download rate in kbps
     */
    public long getDownloadRateInKbps() {
        // The result of toKiloBits is cast to long, so any fractional part of the kilobit value is
        // dropped.
        return (long)DataUnit.BITS.toKiloBits(mDownloadBitsPerSecond);
    }

    /**
     * @return the fragmentType
     */
    public FragmentType getFragmentType() {
        return mFragmentType;
    }

    /**
     * @return the inMemoryBufferInNanoseconds
     */
    public long getInMemoryBufferTimeInNanoseconds() {
        return mInMemoryBufferInNanoseconds;
    }

    /**
     * @return the latencyInMillis
     */
    public long getLatencyInMillis() {
        // TimeUnit truncates toward zero. For example, 1,999,999 ns gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(mLatencyInNanos);
    }

    /**
     * @return the latencyInNanos
     */
    public long getLatencyInNanos() {
        return mLatencyInNanos;
    }

    /**
     * @return the nativeBufferInNanoseconds
     */
    public long getNativeBufferTimeInNanoseconds() {
        return mNativeBufferInNanoseconds;
    }
    /**
     * @return the streamType
     */
    public StreamType getStreamType() {
        return mStreamType;
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, so equal points always hash alike.
        return Objects.hashCode(super.hashCode(), mTimeStamp, mBitrate, mFragmentType);
    }
}
