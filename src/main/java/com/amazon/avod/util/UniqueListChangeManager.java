package com.amazon.avod.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Manages changes to new and old items in the current list while guaranteeing unique elements remain in the list. 
 * Tracks items to be added and removed and commits the changes by applying them to the list. With
 * replaceAndCommit(), if the items shared by the current list and the new list are not in the same order, the
 * current list is rebuilt in the order of the new list.
 *
 * @param <T> The type of item contained in the collection
 */
@NotThreadSafe
public class UniqueListChangeManager<T> implements CollectionChangeManager<T> {

    /**
     * Linked sets keep both uniqueness and insertion order; the order of mCurrentItems is the
     * order getCurrentItems returns.
     */
    private final LinkedHashSet<T> mCurrentItems;
    private final Set<T> mPendingItemsToRemove;
    private final Set<T> mPendingItemsToAdd;

    public UniqueListChangeManager() {
        mCurrentItems = Sets.newLinkedHashSet();
        mPendingItemsToRemove = Sets.newLinkedHashSet();
        mPendingItemsToAdd = Sets.newLinkedHashSet();
    }

    /**
     * Walks the shared items in current order alongside the new items in their own order, and
     * reports a rebuild at the first mismatch. Current [A,B,C] with new [A,C,D] gives false. New
     * [B,A] gives true, and so does [X,A,B], because added items would otherwise be appended after
     * A and B.
     */
    private boolean checkIfInsertionsNeededToUpdate(final Set<T> newItems) {
        // If the same items in the same order are in the list, no insertions are needed
        final Set<T> intersectionOfNewAndCurrentItems = Sets.intersection(mCurrentItems, newItems);
        final Iterator<T> itr = newItems.iterator();
        for (final T e : intersectionOfNewAndCurrentItems) {
            if (!itr.next().equals(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param <T> The type contained by the collection.
     * @return An empty UniqueListChangeManager.
     */
    public static <T> UniqueListChangeManager<T> newInstance() {
        return new UniqueListChangeManager<T>();
    }

    @Override
    public void add(final T item) {
        // Adding cancels a pending removal, so an item is never pending in both sets. An item
        // already present is not queued.
        mPendingItemsToRemove.remove(item);
        if (!mCurrentItems.contains(item)) {
            mPendingItemsToAdd.add(item);
        }
    }

    @Override
    public void clear() {
        mCurrentItems.clear();
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();
    }

    @Override
    public CommitResult<T> commit() {
        // Snapshot changes before applying so the caller is aware of exactly what change was made
        final LinkedHashSet<T> changedItemsToRemove = Sets.newLinkedHashSet(mPendingItemsToRemove);
        final LinkedHashSet<T> changedItemsToAdd = Sets.newLinkedHashSet(mPendingItemsToAdd);

        // Apply the incoming changes and clear out the tracked changes.
        mCurrentItems.removeAll(mPendingItemsToRemove);
        mCurrentItems.addAll(mPendingItemsToAdd);
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();
        return new CommitResult<T>(changedItemsToRemove, changedItemsToAdd);
    }

    @Override
    public ImmutableList<T> getCurrentItems() {
        return ImmutableList.copyOf(mCurrentItems);
    }

    @Override
    public void remove(final T item) {
        // Mirrors add: cancels a pending addition and queues removal only for items actually
        // present.
        mPendingItemsToAdd.remove(item);
        if (mCurrentItems.contains(item)) {
            mPendingItemsToRemove.add(item);
        }
    }
    
    public OrderedCommitResult<T> replaceAndCommit(final List<T> items) {
        // Calculate the change for removed items and for added items
        final ImmutableSet<T> removedItems =
                ImmutableSet.copyOf(Sets.difference(mCurrentItems, ImmutableSet.copyOf(items)));
        final ImmutableSet<T> addedItems =
                ImmutableSet.copyOf(Sets.difference(ImmutableSet.copyOf(items), mCurrentItems));

        // If the list of items are not set in the same order as the current items, each item must be reinserted
        final ImmutableSet<T> newItems = ImmutableSet.copyOf(items);
        final boolean insertionsNeeded = checkIfInsertionsNeededToUpdate(newItems);

        if (insertionsNeeded) {
            // A rebuild takes the order of the list; any duplicates in it collapse to their first
            // occurrence.
            mCurrentItems.clear();
            mCurrentItems.addAll(items);
        } else {
            // Apply the changes and clear out the tracked changes. No items are reinserted.
            mCurrentItems.removeAll(removedItems);
            mCurrentItems.addAll(addedItems);
        }

        // Changes queued through add or remove are discarded, not applied, because the given list
        // replaces the whole contents.
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();
        return new OrderedCommitResult<T>(removedItems, addedItems, insertionsNeeded);
    }
}
