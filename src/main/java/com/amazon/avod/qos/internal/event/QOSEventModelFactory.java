package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Creates the events of queued QoS data: each one is not sent on its own but added to an open QoS
 * batch, which is sent when ready.
 */
public class QOSEventModelFactory implements EventModelFactory {
    private final EventPolicy mEventPolicy;
    private final BatchedEventHelper mBatchedEventHelper;

    public QOSEventModelFactory() {
        this(new DefaultEventPolicy(QOSEventConfig.INSTANCE.getMaxRetries()),
                new BatchedEventHelper(QOSEventConfig.INSTANCE));
    }

    QOSEventModelFactory(@Nonnull final EventPolicy eventPolicy, @Nonnull final BatchedEventHelper batchedEventHelper) {
        mEventPolicy = Preconditions.checkNotNull(eventPolicy, "eventPolicy");
        mBatchedEventHelper = Preconditions.checkNotNull(batchedEventHelper, "batchedEventHelper");
    }

    @Override
    public Event createEvent(@Nonnull final EventData data) {
        return new QOSBatchChildEvent(data, mEventPolicy, mBatchedEventHelper);
    }

    /**
     * A QoS event that joins a batch when processed.
     */
    private static final class QOSBatchChildEvent extends AbstractEvent {
        private final BatchedEventHelper mBatchedEventHelper;

        QOSBatchChildEvent(@Nonnull final EventData data, @Nonnull final EventPolicy policy,
                @Nonnull final BatchedEventHelper batchedEventHelper) {
            super(data, policy);
            mBatchedEventHelper = batchedEventHelper;
        }

        @Override
        public EventResponse process(final EventPersistance persistence) {
            // Joining a batch is the whole processing; the batch does the sending. A failure to
            // store is retried in a later round.
            return mBatchedEventHelper.addToBatchedEvent(persistence, this)
                    ? EventResponse.forSkipped()
                    : EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }
    }
}
