/*
 * Represents one Insights log event that is never sent alone: processing adds it to a batched
 * event through the helper. The returned response tells the event framework whether to drop the
 * event, retry it, or treat it as skipped.
 */
package com.amazon.avod.insights;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Insights log event that is added to a batched event when processed.
 */
public class InsightsLogEvent extends AbstractEvent {

    private final BatchedEventHelper mBatchedHelper;

    /**
     * Uses a DefaultEventPolicy and the batched helper held by the config singleton.
     */
    InsightsLogEvent(@Nonnull final EventData eventData) {
        this(eventData, new DefaultEventPolicy(), InsightsConfig.getInstance().getBatchedHelper());
    }

    @VisibleForTesting
    InsightsLogEvent(@Nonnull final EventData eventData,
                     @Nonnull final EventPolicy eventPolicy,
                     @Nonnull final BatchedEventHelper batchedHelper) {
        super(eventData, eventPolicy);
        mBatchedHelper = Preconditions.checkNotNull(batchedHelper, "batchedHelper");
    }

    @Override
    public @Nonnull
    EventResponse process(@Nonnull final EventPersistance persistence) {
        // Expiry is checked first, so an expired event is dropped as non-retriable without
        // touching the batch. Otherwise a failed add is retriable, and a successful add returns
        // skipped because the batch now carries the event.
        return mBatchedHelper.isChildEventExpired(this)
                ? EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired")
                : !mBatchedHelper.addToBatchedEvent(persistence, this)
                ? EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence")
                : EventResponse.forSkipped();
    }
}
