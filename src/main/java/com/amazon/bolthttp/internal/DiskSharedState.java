package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

import javax.annotation.Nonnull;

/**
 * State shared by the Commands that run on the Disk threads.
 */
public final class DiskSharedState extends BaseSharedState<Affinity.DiskAffinity> {
    DiskSharedState(@Nonnull Dispatcher dispatcher, @Nonnull BoltConfig config) {
        super(dispatcher, config);
    }
}
