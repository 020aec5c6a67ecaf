package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

import javax.annotation.Nonnull;

/**
 * State shared by the Commands that run on the CPU threads (response parsing).
 */
public final class CPUSharedState extends BaseSharedState<Affinity.CPUAffinity> {
    CPUSharedState(@Nonnull Dispatcher dispatcher, @Nonnull BoltConfig config) {
        super(dispatcher, config);
    }
}
