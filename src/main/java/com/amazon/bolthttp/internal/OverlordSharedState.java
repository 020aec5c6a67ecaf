package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;

import javax.annotation.Nonnull;

/**
 * State of the Overlord {@link Commander}: the handlers waiting for each in-flight request. Only
 * read and written on the single Overlord thread, so it needs no locking.
 */
public final class OverlordSharedState extends BaseSharedState<Affinity.OverlordAffinity> {
    private final ResponseHandlerMultimap mResponseHandlerMultimap = new ResponseHandlerMultimap();

    OverlordSharedState(@Nonnull Dispatcher dispatcher, @Nonnull BoltConfig config) {
        super(dispatcher, config);
    }

    @Nonnull
    public ResponseHandlerMultimap getResponseHandlerMultimap() {
        return mResponseHandlerMultimap;
    }
}
