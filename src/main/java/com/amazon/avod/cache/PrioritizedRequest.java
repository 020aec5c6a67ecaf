package com.amazon.avod.cache;

import com.amazon.avod.http.RequestPriority;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Represents a service request which has a priority.
 */
public abstract class PrioritizedRequest<T extends PrioritizedRequest> implements Serializable
{
    @Nonnull
    protected final RequestPriority mRequestPriority;

    /**
     * Subclasses are used as hash-map keys, for example in PageCacheGroup, so their
     * equals/hashCode decide which requests share a cache.
     */
    public PrioritizedRequest(@Nonnull final RequestPriority requestPriority)
    {
        // Priority is mandatory; a null priority fails here instead of at request time.
        mRequestPriority = Preconditions.checkNotNull(requestPriority, "requestPriority");
    }

    @Nonnull
    public RequestPriority getRequestPriority()
    {
        return mRequestPriority;
    }

    public abstract String getCacheName();

    public abstract String getMetricPrefix();

    /**
     * Get a copy of this request with a given request priority.
     *
     * @param requestPriority request priority to use
     * @return Non-null <code>PrioritizedRequest</code> with same underlying data but with the
     * request priority replaced
     */
    @Nonnull
    public abstract PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority requestPriority);

    /**
     * Declared abstract so every concrete request must supply value equality, not identity.
     */
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
