package com.amazon.avod.lifetime;

import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Utility class for tracking the lifetime of a Android resources whose life time is scoped by the lifetime of another Android object.
 *
 * For example, if we want to track whether any BroadcastReceivers are left around when their Context is garbage collected, this class
 * will fail-safe when the context is garbage collected, leaving resources that still need to be closed open.
 */
public class ResourceScopeTracker {
    /**
     * Object for which the acquired resources are scoped. All resources must be released before this object is garbage collected.
     */
    private final Object mObject;

    /**
     * All mutable state is guarded by this lock.
     */
    private final Object mLock = new Object();

    /**
     * IdentityHashMap compares keys by reference. Two distinct resources that are equal() are
     * tracked separately. Acquiring the same instance again replaces its entry, so the recorded
     * acquisition site is the latest one.
     */
    @GuardedBy("mLock")
    private final Map<Object, ResourceInfo> mResources = new IdentityHashMap<>();

    /**
     * Volatile because finalize() reads this flag without taking mLock. The write in shutdown()
     * must be visible to the finalizer thread.
     */
    @GuardedBy("mLock")
    private volatile boolean mIsShutdown = false;

    public ResourceScopeTracker(@Nonnull final Object object) {
        mObject = Preconditions.checkNotNull(object, "object");
    }

    /**
     * Mark the given resource as being acquired by the {@link #mObject}.
     *
     * Every resource that is acquired within the scope of the {@link #mObject} object's life must be paired with a call to {@link #release} before
     * {@link #shutdown} is called.
     */
    public void acquire(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");

        synchronized (mLock) {
            Preconditions2.checkStateWeakly(!mIsShutdown,
                    "Cannot acquire resource %s (%s) after shutdown for context (%s)", resource.getClass().getSimpleName(),
                    resource.toString(), mObject.getClass().getSimpleName());

            // One entry per instance, so a doubly acquired resource is cleared by a single
            // release.
            mResources.put(resource, new ResourceInfo(resource));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Exceptions thrown out of finalize() are ignored by the JVM. The failed check is
            // therefore caught and reported explicitly, and super.finalize() still runs in the
            // finally block.
            Preconditions.checkState(mIsShutdown, "Resource tracker was not shutdown prior to GC for context (%s)",
                    mObject.getClass().getSimpleName());
        } catch (RuntimeException ex) {
            UIThreadUtils.reportException(ex);
        } finally {
            super.finalize();
        }
    }

    /**
     * Mark the given resource as released by the {@link #mObject}. Resources that were {@link #acquire}d must be released through this call
     * before {@link #shutdown} to prevent leaks.
     */
    public void release(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");

        synchronized (mLock) {
            Preconditions2.checkStateWeakly(!mIsShutdown,
                    "Cannot release resource %s (%s) after shutdown for context (%s)", resource.getClass().getSimpleName(),
                    resource.toString(), mObject.getClass().getSimpleName());

            final ResourceInfo removedResourceInfo = mResources.remove(resource);

            // Both an unknown resource and a second release of the same instance land here, since
            // the first release already removed the entry.
            Preconditions2.checkStateWeakly(removedResourceInfo != null, "Release called for a resource which is not live (%s)", resource);
        }
    }

    /**
     * Must be called when the {@link #mObject} is shutdown, and before the object is GC'ed. If any resources were not
     * {@link #release}d before {@link #shutdown} is called, weak-mode will be used to report those leaked resources.
     */
    public void shutdown() {
        synchronized (mLock) {
            // Unlike acquire and release, a repeated shutdown fails with a hard checkState.
            Preconditions.checkState(!mIsShutdown, "Duplicate call to shutdown resource tracker for context (%s)",
                    mObject.getClass().getSimpleName());

            // Set before the leak loop, so the tracker counts as shut down even if reporting a
            // leak ends the loop with an exception.
            mIsShutdown = true;

            // Entries are not cleared, and IdentityHashMap gives no defined order, so leaks are
            // reported in arbitrary order.
            for (final ResourceInfo resourceInfo : mResources.values()) {
                final Throwable allocationSite = resourceInfo.mResourceAllocationSite;

                String message = String.format("Resources were acquired but never released (%s)", resourceInfo.toString());
                if (allocationSite != null) {
                    message += "\nSee the cause of this exception for the origin of the leak";
                }

                Throwables2.propagateIfWeakMode("ResourceLeak", allocationSite != null ? new LeakedResourceException(message, allocationSite)
                        : new LeakedResourceException(message));
            }
        }
    }

    /**
     * Non-static so the constructor can read the outer mObject for its message.
     */
    private final class ResourceInfo {
        private final Object mResource;
        private final Throwable mResourceAllocationSite;

        private ResourceInfo(final Object resource) {
            mResource = Preconditions.checkNotNull(resource, "resource");

            // Create a Throwable for the origin of the resource so that we can get a full stack trace if it is leaked.
            mResourceAllocationSite =
                    new Throwable(String.format("Stack trace where resource was acquired for object (%s)", mObject.getClass().getSimpleName()));
        }

        @Override
        public String toString() {
            return String.format("%s (%s)", mResource.getClass().getSimpleName(), mResource.toString());
        }
    }

    /**
     * Returned as the Exception in Weak-Mode when a resource was leaked. If available, the cause will be the stack trace of where the resource
     * was acquired.
     */
    private static final class LeakedResourceException extends RuntimeException {
        private static final long serialVersionUID = -5682019227773227717L;

        LeakedResourceException(final String message) {
            super(message);
        }

        LeakedResourceException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }
}
