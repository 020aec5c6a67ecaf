package com.amazon.avod.media.framework.resources;

/**
 * A pool of reusable resources: a resource is requested, used and released back.
 *
 * @param <T> the type of resources held by the pool
 */
public interface ResourcePool<T> {
    /**
     * @return whether a free resource can be handed out without creating one
     */
    boolean hasFreeCapacity();

    /**
     * Returns a resource taken with {@link #requestResource()}.
     */
    void releaseResource(T resource);

    /**
     * @return a resource for the caller's use until it is released
     */
    T requestResource();
}
