package com.amazon.avod.prs;

import javax.annotation.Nonnull;

/**
 * Creates the {@link GetPlaybackResources} implementations.
 */
public final class GetPlaybackResourcesFactory {
    private GetPlaybackResourcesFactory() {
    }

    /**
     * @return an instance that asks the service every time, caching nothing
     */
    @Nonnull
    public static GetPlaybackResources createNonCachingInstance() {
        return new GetPlaybackResourcesFromNetwork();
    }
}
