package com.amazon.avod.media.events;

import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Told by the {@link MediaEventDispatcher} when a new batch of events is started. It has every
 * producer report its current state, so that each batch carries the state it was sent in.
 */
public class BatchDispatcherListener {
    private final ImmutableSet<MediaEventProducer> mMediaEventProducers;

    @Inject
    public BatchDispatcherListener(@Nonnull final Set<MediaEventProducer> mediaEventProducers) {
        mMediaEventProducers = ImmutableSet.copyOf(mediaEventProducers);
    }

    /**
     * A new batch was created: each producer puts its current state on the queue.
     */
    public void onNewBatchCreated() {
        DLog.devf("New media event batch, producing from %d producers", mMediaEventProducers.size());
        for (final MediaEventProducer producer : mMediaEventProducers) {
            producer.produce();
        }
    }
}
