package com.amazon.avod.core.util;

import android.os.Parcel;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Contains a collection of utility functions for aiding in {@link android.os.Parcel} reading and writing.
 */
public class ParcelableUtils {
    /**
     * -1 marks an absent value on the wire, which is why only non-negative ints can round-trip.
     */
    private static final int NO_INT_VALUE = -1;

    /**
     * Attempts to read an Optional int value from the given parcel, assuming that the given parcel was written to by
     * {@link ParcelableUtils#writeOptionalNonnegativeInt(Parcel, Optional)}
     * throws NullPointerException if a non-nullable function parameter is given a null value
     */
    public static Optional<Integer> readOptionalNonnegativeInt(@Nonnull final Parcel parcel) {
        Preconditions.checkNotNull(parcel, "parcel");

        // Always consumes one int, so reads must occur at the same parcel position where the
        // matching write happened.
        final int value = parcel.readInt();
        if (value == NO_INT_VALUE) {
            return Optional.absent();
        } else {
            return Optional.of(value);
        }
    }

    /**
     * Attempts to write the given Optional int value into the given Parcel, formatted in such a way that
     * {@link ParcelableUtils#readOptionalNonnegativeInt(Parcel)} can read it properly.
     * throws NullPointerException if a non-nullable function parameter is given a null value
     */
    public static void writeOptionalNonnegativeInt(@Nonnull final Parcel parcel, @Nonnull final Optional<Integer> value) {
        Preconditions.checkNotNull(parcel, "parcel");
        Preconditions.checkNotNull(value, "value");

        if (value.isPresent()) {
            // A present -1 is written exactly like an absent value and reads back as absent.
            parcel.writeInt(value.get());
        } else {
            parcel.writeInt(NO_INT_VALUE);
        }
    }
}
