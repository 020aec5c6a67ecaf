package com.amazon.avod.content.smoothstream.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Maintains information about the allocations in a structured form that is easy to navigate (and
 * garbage collect upon removal). Remember this class is not thread-safe.
 */
@NotThreadSafe
public class AllocationInfo {
    /**
     * Zero means "no handle". get returns it for a missing path, and remove never passes it to a
     * RemoveRunnable. A real handle of 0 cannot be told apart from an absent one.
     */
    public static final long INVALID_HANDLE = 0L;
    
    /**
     * Root of the tree. Calling getNode or put with no items resolves to this node, so contains()
     * with no items is always true.
     */
    private final AllocationNode mAllocations;
    
    private static class AllocationNode {
        private long mHandle;
        /**
         * Created on the first put. A leaf keeps null here, so the getters return null rather than
         * an empty collection.
         */
        private Map<Integer, AllocationNode> mChildren;
        
        public AllocationNode() {
            mHandle = INVALID_HANDLE;
            mChildren = null;
        }
        
        /**
         * Drops the children but keeps this node's own handle. No RemoveRunnable runs for the
         * dropped nodes.
         */
        public void clear() {
            if (mChildren != null) {
                mChildren.clear();
            }
        }
        
        @Nullable
        public AllocationNode get(@Nonnull final Integer name) {
            return (mChildren == null) ? null : mChildren.get(name);
        }
        
        @Nullable
        public Set<Integer> getChildItems() {
            return (mChildren == null) ? null : mChildren.keySet();
        }
        
        @Nullable
        public Collection<AllocationNode> getChildNodes() {
            return (mChildren == null) ? null : mChildren.values();
        }
        
        public long getHandle() {
            return mHandle;
        }
        
        /**
         * Always installs a fresh empty node and replaces any child already under this name,
         * discarding its subtree. AllocationInfo.put calls it only after get returned null, so
         * nothing is lost there.
         */
        @Nonnull
        public AllocationNode put(@Nonnull final Integer name) {
            if (mChildren == null) {
                mChildren = Maps.newHashMap();
            }
            
            final AllocationNode node = new AllocationNode();
            mChildren.put(name, node);
            
            return node;
        }
        
        @Nullable
        public AllocationNode remove(@Nonnull final Integer name) {
            return (mChildren == null) ? null : mChildren.remove(name);
        }
        
        public void setHandle(final long handle) {
            mHandle = handle;
        }
    }
    
    /**
     * A type of runnable to deal with the allocations once it has gone.
     */
    public interface RemoveRunnable {
        void run(final long handle);
    }
    
    /**
     * Constructor.
     */
    public AllocationInfo() {
        mAllocations = new AllocationNode();
    }
    
    /**
     * Returns null as soon as one item on the path has no node.
     */
    @Nullable
    private AllocationNode getNode(@Nonnull final int... items) {
        Preconditions.checkNotNull(items);
        
        AllocationNode node = mAllocations;
        for (final int item : items) {
            node = node.get(item);
            
            if (node == null) {
                node = null;
                break;
            }
        }
        
        return node;
    }
    
    /**
     * Removes all allocation information that has accrued.
     */
    public void clear() {
        mAllocations.clear();
    }
    
    /**
     * @param items the items that have been assigned.
     * @return {@code true} if these items refer to a valid allocation.
     */
    public boolean contains(@Nonnull final int... items) {
        return getNode(items) != null;
    }
    
    /**
     * @param items the items that have been assigned.
     * @return the handle associated with the allocation or 0 if it does not exist.
     */
    public long get(@Nonnull final int... items) {
        final AllocationNode node = getNode(items);
        return (node != null) ? node.getHandle() : INVALID_HANDLE;
    }
    
    /**
     * @param items the items that have been assigned.
     * @return the set of items that are associated with these items.
     */
    @Nullable
    public Set<Integer> getChildren(@Nonnull final int... items) {
        // The returned set is the live keySet view of the child map. Later puts and removes show
        // through it, and removing from it detaches the matching nodes.
        final AllocationNode node = getNode(items);
        return (node == null) ? null : node.getChildItems();
    }
    
    /**
     * Add the specified handle to the sized allocations, creating an allocation info hierarchy to
     * match the items. If the sequence of items already exists then the handle will be overwritten.
     * 
     * Example: {@code allocationInfo.put(5, 2, 6)} will add the collection 2 > 6 to the top level of
     * the tree and then add the handle 5 to the collection.
     * 
     * @param handle the handle associated with this block of size and life.
     * @param items the items that have been assigned.
     */
    public void put(final long handle, @Nonnull final int... items) {
        // Intermediate nodes created on the way keep INVALID_HANDLE. For example, put(5, 2, 6) on
        // an empty tree creates 2 with handle 0 and 2 > 6 with handle 5. contains(2) is then true
        // while get(2) returns 0.
        Preconditions.checkNotNull(items);
        
        AllocationNode node = mAllocations;
        AllocationNode lastNode = mAllocations;
        
        for (final int item : items) {
            lastNode = node;
            node = node.get(item);
            
            if (node == null) {
                node = lastNode.put(item);
            }
        }
        
        node.setHandle(handle);
    }
    
    /**
     * Removes the handle from the associated sized allocation, clearing up any collections that are
     * orphaned by the removal.
     * 
     * Example: {@code allocationInfo.remove(null, 2, 6)} will remove the node at 2 > 6 together with
     * everything below it.
     * 
     * @param runnable the method to apply to the handle before the collection is destructed.
     * @param items the items that have been assigned.
     */
    public void remove(@Nullable final RemoveRunnable runnable, @Nonnull final int... items) {
        Preconditions.checkNotNull(items);
        
        AllocationNode node = mAllocations;
        AllocationNode lastNode = mAllocations;
        int lastItem = 0;
        
        for (final int item : items) {
            lastNode = node;
            node = node.get(item);
            lastItem = item;
            
            if (node == null) {
                // Nothing to remove
                return;
            }
        }
        
        //
        // The allocation information about this request needs to be "free"d.
        // This involves removing it from the tree hierarchy as well as doing a breadth
        // first traversal of the removed node to notify anybody that owns the allocation
        // that it is being left over.
        //
        final Queue<AllocationNode> toBeRemoved = Queues.newLinkedBlockingQueue();
        // The subtree is detached from its parent before any runnable runs, so a runnable never
        // finds these nodes through this object. The queue then visits the subtree breadth-first,
        // parents before children.
        toBeRemoved.add(lastNode.remove(lastItem));
        
        for (;;) {
            final AllocationNode unallocatedNode = toBeRemoved.poll();
            
            if (unallocatedNode == null) {
                break;
            }
            
            final Collection<AllocationNode> childNodes = unallocatedNode.getChildNodes();
            
            if (childNodes != null) {
                toBeRemoved.addAll(childNodes);
            }
            
            if (runnable != null) {
                final long handle = unallocatedNode.getHandle();
                
                // Path-only nodes carry INVALID_HANDLE and are skipped. The runnable sees only
                // handles that were actually put.
                if (handle != INVALID_HANDLE) {
                    runnable.run(handle);
                }
            }
        }
    }
}
