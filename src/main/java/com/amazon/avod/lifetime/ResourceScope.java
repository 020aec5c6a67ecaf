package com.amazon.avod.lifetime;

import javax.annotation.Nonnull;

/**
 * An Android object (activity, service, application) whose lifetime bounds resources acquired in
 * it; each acquired resource must be released before the scope ends (see {@link ResourceScopeTracker}).
 */
public interface ResourceScope {
    /**
     * Records that the resource was acquired within this scope.
     */
    void acquireResource(@Nonnull Object resource);

    /**
     * Records that the resource acquired within this scope was released.
     */
    void releaseResource(@Nonnull Object resource);
}
