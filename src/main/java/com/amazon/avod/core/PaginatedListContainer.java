package com.amazon.avod.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * An immutable container for a potentially paginated list of items.
 */
public class PaginatedListContainer<T> {
    /**
     * Lowest value accepted for the end index and approximate size. Anything below it makes the
     * constructor throw IllegalArgumentException.
     */
    public static final int UNKNOWN = -1;

    // List of entries. Could be entire list or partial based on pagination.
    private final ImmutableList<T> mList;

    // Pagination index for the end point.
    private final int mEndIndex;

    // If container has paginated list, this is an approximate container size.
    private final int mApproxSize;

    //Indicates whether the container caries pagination data.
    private final boolean mHasPaginationData;

    public PaginatedListContainer(@Nonnull final ImmutableList<T> list, final int endIndex, final int approxSize,
                                  final boolean hasPaginationData){
        // The range checks run before the null check on the list, so a bad index is reported
        // first.
        Preconditions.checkArgument(endIndex >= UNKNOWN, "Undefined end index");
        Preconditions.checkArgument(approxSize >= UNKNOWN, "Undefined approximate size.");
        this.mList = Preconditions.checkNotNull(list, "Null List. Nothing to contain.");
        this.mEndIndex = endIndex;
        this.mApproxSize = approxSize;
        this.mHasPaginationData = hasPaginationData;
    }

    /**
     * Without pagination positions, both the end index and the approximate size are UNKNOWN.
     */
    public PaginatedListContainer(@Nonnull final ImmutableList<T> list, final boolean hasPaginationData) {
        this(list, UNKNOWN, UNKNOWN, hasPaginationData);
    }

    public PaginatedListContainer(@Nonnull final ImmutableList<T> list) {
        this(list, false);
    }

    /**
     * Returns an empty container.
     */
    public static <T> PaginatedListContainer<T> emptyContainer() {
        // Each call builds a new container with no pagination data and both positions UNKNOWN.
        return new PaginatedListContainer<>(ImmutableList.<T>of());
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof PaginatedListContainer<?>) {
            final PaginatedListContainer<?> other = (PaginatedListContainer<?>) obj;
            // mHasPaginationData is not compared. Two containers differing only in that flag are
            // equal, which matches hashCode.
            return Objects.equal(mList, other.getList()) && 
                mEndIndex == other.getEndIndex() &&
                mApproxSize == other.getApproxSize(); 
        }
        return false;
    }

    public int getApproxSize() {
        return mApproxSize;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    @Nonnull
    public ImmutableList<T> getList() {
        return mList;
    }

    public boolean hasPaginationData() {
        return mHasPaginationData;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mList, mEndIndex, mApproxSize);
    }

}
