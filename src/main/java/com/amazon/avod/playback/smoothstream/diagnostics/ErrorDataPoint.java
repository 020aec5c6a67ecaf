package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Objects;

/**
 * Error data point is responsible for recording error points in players.
 */
class ErrorDataPoint extends DataPoint {
    /** Bit Rate data associated point at time stamp in the graph. */
    private final int mBitrate;

    /**
     * Constructor for ErrorDataPoint. Sets playhead time stamp.
     * @param timeStamp the time stamp of this data point.
     * @param bitrate the current bitrate at the time of the data point.
     */
     ErrorDataPoint(final TimeSpan timeStamp, final int bitrate) {
        super(timeStamp);
        mBitrate = bitrate;
    }

    @Override
    public int compareTo(final DataPoint rhs) {
        // Orders by time stamp first. On a tie it orders by bitrate, with the result clamped to
        // exactly -1, 0 or 1.
        int result = super.compareTo(rhs);
        if (result == 0) {
            // This cast runs only on a time stamp tie. If rhs is another DataPoint subclass with
            // the same time stamp, it throws ClassCastException.
            final ErrorDataPoint diagnosticDataPoint = (ErrorDataPoint)rhs;

            result = mBitrate - diagnosticDataPoint.getBitrate();
            if (result < 0) {
                result = -1;
            } else if (result > 0) {
                result = 1;
            }
        }

        return result;
    }

    @Override
    public boolean equals(final Object object) {
        boolean equality = true;

        // The cast below runs only when super.equals has returned true for this object.
        if (!super.equals(object)) {
            equality = false;
        } else {
            final ErrorDataPoint data = (ErrorDataPoint)object;
            if (!Objects.equal(this.getBitrate(), data.getBitrate())) {
                equality = false;
            }
        }

        return equality;
    }

    /**
     * @return the bitrate
     */
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public int hashCode() {
        // Combines the same inputs equals checks, so equal points hash alike.
        return Objects.hashCode(super.hashCode(), this.getBitrate());
    }
}
