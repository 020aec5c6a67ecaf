package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;

/**
 * A light wrapper for clickstream events which expire after a certain period and get batched.
 */
public class ClickstreamEvent extends AbstractEvent {
    private final ClickstreamConfig mClickstreamConfig;
    private final BatchedEventHelper mBatchedEventHelper;

    /**
     * {@link com.amazon.avod.events.Event} wrapper that keeps track of the {@link ClickstreamConfig}.
     * @param clickstreamConfig An instance of {@link ClickstreamConfig}
     */
    public ClickstreamEvent(final EventData eventData,
                            final EventPolicy eventPolicy,
                            final ClickstreamConfig clickstreamConfig,
                            final BatchedEventHelper batchedEventHelper) {
        super(eventData, eventPolicy);
        mClickstreamConfig = clickstreamConfig;
        mBatchedEventHelper = batchedEventHelper;
    }

    @Override
    public EventResponse process(final EventPersistance eventPersistance) {
        // Expired events are dropped for good: a non-retriable failure keeps them from being tried
        // again.
        if (isExpired()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        // The event is handed to the batch, which does the sending. Returning skipped means no
        // network call is made for this event on its own.
        mBatchedEventHelper.addToBatchedEvent(eventPersistance, this);
        return EventResponse.forSkipped();
    }

    private boolean isExpired() {
        // An age equal to the expiry age already counts as expired.
        return getAgeMillis() >= mClickstreamConfig.getEventExpiryAgeMillis();
    }
}
