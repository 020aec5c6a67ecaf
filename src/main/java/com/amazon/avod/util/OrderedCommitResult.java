package com.amazon.avod.util;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The {@link CommitResult} of replacing the items of an ordered collection; it also tells whether
 * the new order could not be had by removals and additions alone, so that every item was put in
 * again.
 *
 * @param <T> the item type
 */
public class OrderedCommitResult<T> extends CommitResult<T> {
    private final boolean mInsertionsNeeded;

    public OrderedCommitResult(@Nonnull final Set<T> removedItems, @Nonnull final Set<T> addedItems,
            final boolean insertionsNeeded) {
        super(removedItems, addedItems);
        mInsertionsNeeded = insertionsNeeded;
    }

    /**
     * @return whether all items were put in again in the new order
     */
    public boolean areInsertionsNeeded() {
        return mInsertionsNeeded;
    }
}
