/*
 * Rebuilds ClickstreamBatchedEvent instances from stored event data. Every event created by one
 * factory shares the same batched config, clickstream config, connection manager and service
 * client. Each event gets its own retry policy.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.service.ReportUsageClickstreamServiceClient;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Creates {@link ClickstreamBatchedEvent}s from stored event data.
 */
public class ClickstreamBatchedEventFactory implements EventModelFactory {

    private final BatchedEventConfig mBatchedEventConfig;
    private final ClickstreamConfig mClickstreamConfig;
    private final NetworkConnectionManager mConnectionManager;
    private final ReportUsageClickstreamServiceClient mServiceClient;

    public ClickstreamBatchedEventFactory(@Nonnull final BatchedEventConfig batchedEventConfig) {
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig, "batchedEventConfig");
        // Both singletons are captured once at construction, and later events reuse them.
        mClickstreamConfig = ClickstreamConfig.getInstance();
        mConnectionManager = NetworkConnectionManager.getInstance();
        // One client per factory, handed to every batch event this factory creates.
        mServiceClient = new ReportUsageClickstreamServiceClient();
    }

    @Override
    public Event createEvent(EventData eventData) {
        // The policy is built per event with type CLSM and the clickstream max retry count.
        return new ClickstreamBatchedEvent(eventData, new BatchedEventPolicy(EventType.CLSM, mClickstreamConfig.getMaxRetries()),
                mConnectionManager, mClickstreamConfig, mBatchedEventConfig, mServiceClient);
    }
}
