/*
 * Holds the items a commit removed and added as immutable sets fixed at construction, with getters
 * and a toString for logs.
 */
package com.amazon.avod.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * What a commit of a {@link CollectionChangeManager} changed, in the order the changes were made.
 *
 * @param <T> the item type
 */
public class CommitResult<T> {
    private final ImmutableSet<T> mRemovedItems;
    private final ImmutableSet<T> mAddedItems;

    public CommitResult(@Nonnull final Set<T> removedItems, @Nonnull final Set<T> addedItems) {
        // copyOf keeps the given set's iteration order and ignores later changes to it; a null
        // element makes it throw.
        mRemovedItems = ImmutableSet.copyOf(Preconditions.checkNotNull(removedItems, "removedItems"));
        mAddedItems = ImmutableSet.copyOf(Preconditions.checkNotNull(addedItems, "addedItems"));
    }

    @Nonnull
    public ImmutableSet<T> getRemovedItems() {
        return mRemovedItems;
    }

    @Nonnull
    public ImmutableSet<T> getAddedItems() {
        return mAddedItems;
    }

    @Override
    public String toString() {
        // Prints both sets, removed first, for logging a commit.
        return MoreObjects.toStringHelper(this).add("removed", mRemovedItems).add("added", mAddedItems).toString();
    }
}
