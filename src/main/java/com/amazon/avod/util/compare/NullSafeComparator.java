package com.amazon.avod.util.compare;

import java.util.Comparator;

/**
 * A comparator which handles null values in comparisons.
 */
public abstract class NullSafeComparator<T> implements Comparator<T> {
    private final boolean mNullsAreLast;

    /**
     * Creates a NullSafeComparator which orders nulls after non-nulls.
     */
    public NullSafeComparator() {
        this(true);
    }

    /**
     * Creates a NullSafeComparator which orders nulls relative to non-nulls.
     */
    public NullSafeComparator(final boolean nullsAreLast) {
        mNullsAreLast = nullsAreLast;
    }

    @Override
    public final int compare(final T first, final T second) {
        // Two nulls compare equal, so compareNonNull is only ever called with both arguments
        // non-null.
        if (first == null && second == null) {
            return 0;
        }

        if (first == null) {
            // With the default nullsAreLast of true, a null first argument returns 1 and sorts
            // after every non-null value.
            return mNullsAreLast ? 1 : -1;
        }

        if (second == null) {
            return mNullsAreLast ? -1 : 1;
        }

        return compareNonNull(first, second);
    }

    protected abstract int compareNonNull(final T first, final T second);
}
