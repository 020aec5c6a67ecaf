package com.amazon.avod.media.framework.resources;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;
import javax.inject.Provider;

/**
 * A {@link ResourcePool} implementation which will never run out of capacity, but will remove
 * the surge resources once they have been returned.
 * 
 *
 * @param <T> The type of resources held by the pool.
 */
@ThreadSafe
public class SurgingResourcePool<T> implements ResourcePool<T> {

    private final Object mPoolMutex = new Object();
    private final Provider<T> mResourceProvider;
    private final List<T> mFreeResources;
    private final List<T> mClaimedResources;
    /**
     * Both the number of resources created up front and the most free resources ever kept.
     */
    private final int mPoolSize;
    
    /**
     * @param initialCapacity The number of free resources created up front and kept in the pool.
     * @param resourceProvider The provider used to create resources.
     */
    public SurgingResourcePool(final int initialCapacity, final Provider<T> resourceProvider) {
        // Zero is allowed; every request then creates a new resource. A negative value throws
        // IllegalStateException.
        Preconditions.checkState(initialCapacity >= 0, "initialCapacity cannot be negative");

        mResourceProvider = resourceProvider;
        mFreeResources = new LinkedList<T>();
        mClaimedResources = new LinkedList<T>();
        mPoolSize = initialCapacity;

        DLog.devf("Creating surging resource pool with initial capacity of %d objects.", mPoolSize);

        for (int i = 0; i < mPoolSize; i++) {
            mFreeResources.add(mResourceProvider.get());
        }
    }
    
    int getClaimedCapacity() {
        synchronized (mPoolMutex) {
            return mClaimedResources.size();
        }
    }

    int getFreeCapacity() {
        synchronized (mPoolMutex) {
            return mFreeResources.size();
        }
    }
    
    @Override
    public boolean hasFreeCapacity() {
        // Always true, because requestResource creates a resource whenever none is free.
        return true;
    }

    @Override
    public void releaseResource(final T resource) {
        synchronized (mPoolMutex) {

            // Matching uses equals on a linked list. Releasing the same resource twice, or one
            // never claimed here, throws.
            if (!mClaimedResources.contains(resource)) {
                throw new IllegalStateException("Tried to release an unclaimed resource.");
            }

            mClaimedResources.remove(resource);

            // Surplus resources are only dropped, nothing more is done with them. With mPoolSize 2
            // and 4 claimed, releasing all 4 keeps 2.
            if (mFreeResources.size() < mPoolSize) {
                mFreeResources.add(resource);

            } else {
                DLog.devf("Already have %d free resources, de-allocating one.", mPoolSize);
            }
        }
    }

    @Override
    public T requestResource() {
        synchronized (mPoolMutex) {
            // The provider runs while the lock is held, so other callers wait on it.
            if (mFreeResources.isEmpty()) {
                DLog.devf("All resources claimed (%s), adding another.", mClaimedResources.size());

                mFreeResources.add(mResourceProvider.get());
            }

            // Free resources are handed out oldest first.
            T resource = mFreeResources.remove(0);
            mClaimedResources.add(resource);

            return resource;
        }
    }
}
