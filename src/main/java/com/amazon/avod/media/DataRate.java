/*
 * Holds a data rate as one long bit-per-second count, converted once from the caller's value and
 * DataUnit in the constructor. Equality, hashing and toString all use that count, so rates built
 * from different units compare equal when they convert to the same number of bits.
 */
package com.amazon.avod.media;

import com.amazon.avod.util.DataUnit;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * DataRate represents a data rate, stored in bits per second.
 */
@Immutable
public class DataRate {
    private final long mRateBitsPerSecond;

    public DataRate(final long dataRate, final DataUnit units) {
        mRateBitsPerSecond = units.toBits(dataRate);
    }

    @Override
    public boolean equals(final Object object) {
        if (object == null || !(object instanceof DataRate)) {
            return false;
        }

        final DataRate other = (DataRate) object;
        return Objects.equal(this.mRateBitsPerSecond, other.mRateBitsPerSecond);
    }

    public long getBitsPerSecond() {
        return mRateBitsPerSecond;
    }

    public long getKiloBitsPerSecond() {
        // Any fractional part of the kilobit value is dropped by the cast to long.
        return (long)DataUnit.BITS.toKiloBits(mRateBitsPerSecond);
    }

    @Override
    public int hashCode() {
        // Hashes the same bit count that equals compares, keeping equal rates in the same hash
        // bucket.
        return Objects.hashCode(getBitsPerSecond());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("bitsPerSecond", getBitsPerSecond())
                .toString();
    }
}
