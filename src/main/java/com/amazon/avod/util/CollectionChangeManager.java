package com.amazon.avod.util;

import com.google.common.collect.ImmutableCollection;

import javax.annotation.Nonnull;

/**
 * Collects additions and removals to a collection of items and applies them together on
 * {@link #commit()}, which tells what actually changed.
 *
 * @param <T> the item type
 */
public interface CollectionChangeManager<T> {
    /**
     * Queues the item to be added at the next commit; cancels a queued removal of it.
     */
    void add(T item);

    /**
     * Queues the item to be removed at the next commit; cancels a queued addition of it.
     */
    void remove(T item);

    /**
     * Drops the current items and every queued change.
     */
    void clear();

    /**
     * Applies the queued changes.
     *
     * @return the items removed and added
     */
    @Nonnull
    CommitResult<T> commit();

    /**
     * @return the items as of the last commit
     */
    @Nonnull
    ImmutableCollection<T> getCurrentItems();
}
