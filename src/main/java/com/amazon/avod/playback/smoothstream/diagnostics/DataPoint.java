/*
 * Base for timestamped diagnostic points: ordering uses only the timestamp, while equality also
 * requires the same concrete class, and the hash uses the timestamp so it agrees with equals.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Objects;

public abstract class DataPoint implements Comparable<DataPoint> {
    protected final TimeSpan mTimeStamp;

    public DataPoint(final TimeSpan timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * Points of different classes at the same time compare as 0, so a sorted set keeps only one of
     * them.
     */
    public int compareTo(final DataPoint o) {
        return this.getTimeStamp().compareTo(o.getTimeStamp());
    }

    public boolean equals(final Object other) {
        return other != null && (other == this || (other.getClass() == this.getClass() && Objects.equal(this.getTimeStamp(), ((DataPoint)other).getTimeStamp())));
    }

    public TimeSpan getTimeStamp() {
        return mTimeStamp;
    }

    public int hashCode() {
        return Objects.hashCode(this.getTimeStamp());
    }
}
