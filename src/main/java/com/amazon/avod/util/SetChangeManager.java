package com.amazon.avod.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Not thread-safe!
 * 
 * This class provides easy manipulation of a set of items so that removing and adding the same item before a commit has no
 * effect.
 * 
 * @param <T> - Item type.
 */
@NotThreadSafe
public class SetChangeManager<T> implements CollectionChangeManager<T> {
    /**
     * Linked sets keep insertion order for commit results and getCurrentItems. Pending removals
     * are always current items, pending additions never are, and the two pending sets never
     * overlap.
     */
    private final Set<T> mCurrentItems = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToRemove = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToAdd = Sets.newLinkedHashSet();

    /**
     * Creates a new instance.
     * 
     * @param <T> - Item type.
     */
    public static <T> SetChangeManager<T> newInstance() {
        return new SetChangeManager<T>();
    }

    /**
     * Adds the item to a list to be added to the current items when the pending items are committed.
     * 
     * @param item - The item to be added to the current items.
     */
    @Override
    public void add(final T item) {
        // If the item being added is not currently in the collection,
        // add it to the pending items to be added.
        if (!mCurrentItems.contains(item)) {
            // Re-adding a current item queues nothing. Duplicate adds collapse into one pending
            // entry.
            mPendingItemsToAdd.add(item);
        }

        // If we are adding an item and that item is also pending removal,
        // remove it from the list of items to be removed.
        mPendingItemsToRemove.remove(item);
    }

    /**
     * Clear the current items and any pending changes.
     */
    @Override
    public void clear() {
        mCurrentItems.clear();
        mPendingItemsToAdd.clear();
        mPendingItemsToRemove.clear();
    }

    /**
     * Adds pending items and removes pending items to/from the current items and clears the pending items. Upon completion,
     * the result will contain the changes that occurred to the current items (removals and additions).
     * 
     * @return The result of this commit operation.
     */
    @Override
    public CommitResult<T> commit() {
        // Copies are taken first because the pending sets are cleared below, and the result must
        // outlive them.
        final Set<T> removed = Sets.newLinkedHashSet(mPendingItemsToRemove);
        final Set<T> added = Sets.newLinkedHashSet(mPendingItemsToAdd);

        // The pending sets are disjoint, so doing removals before additions gives the same result
        // as the reverse.
        mCurrentItems.removeAll(mPendingItemsToRemove);
        mCurrentItems.addAll(mPendingItemsToAdd);

        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();

        return new CommitResult<T>(removed, added);
    }

    /**
     * @return The current items.
     */
    @Override
    public ImmutableSet<T> getCurrentItems() {
        // Returns a snapshot. Later changes do not affect it.
        return ImmutableSet.copyOf(mCurrentItems);
    }

    /**
     * Adds the item to a list to be removed from the current items when the pending items are committed.
     * 
     * @param item - The item to be removed from the current items.
     */
    @Override
    public void remove(final T item) {
        // If we are removing an item and that item is also pending addition,
        // remove it from the list of items to be added.
        mPendingItemsToAdd.remove(item);

        // If the item being removed is currently in the collection,
        // add it to the pending items to be removed.
        if (mCurrentItems.contains(item)) {
            // Removing an item that is neither current nor pending is a no-op.
            mPendingItemsToRemove.add(item);
        }
    }

    /**
     * Replaces any pending changes with the changes needed to turn the current items into the given items, then commits.
     * Upon completion, the result will contain the changes that occurred to the current items (removals and additions).
     * 
     * @param newItems - The new items to replace the current items.
     * @return The result of this replace operation.
     */
    public CommitResult<T> replaceAndCommit(final Set<T> newItems) {
        // Determine what is actually being added and removed when we replace the current items.
        final Sets.SetView<T> added = Sets.difference(newItems, mCurrentItems);
        // SetViews are live, so they are copied into the pending sets before commit changes
        // mCurrentItems. For example, current {a, b} and new {b, c} give added {c} and removed
        // {a}. Earlier pending changes are discarded.
        final Sets.SetView<T> removed = Sets.difference(mCurrentItems, newItems);

        mPendingItemsToAdd.clear();
        mPendingItemsToAdd.addAll(added);

        mPendingItemsToRemove.clear();
        mPendingItemsToRemove.addAll(removed);

        // Now that the pending items are set to replace the current items, perform the commit.
        return commit();
    }
}
