/*
 * Builds QOSBatchedEvent objects for the event manager from stored event data. Every event made by
 * one factory shares the same batched policy, batch helper, connection manager, config and report
 * client, all set once in the constructor. The config is always QOSEventConfig.INSTANCE, so only
 * the connection manager and the client can be swapped, through the package-private constructor.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Constructor for batched QOS events
 */
public class QOSBatchedEventModelFactory implements EventModelFactory {

    private final NetworkConnectionManager mDataConnection;
    private final QOSEventConfig mEventConfig;
    private final BatchedEventPolicy mEventPolicy;
    private final BatchedEventHelper mBatchedEventHelper;
    private final ReportEventServiceClient mReportEventServiceClient;
    
    @VisibleForTesting
    QOSBatchedEventModelFactory(@Nonnull final NetworkConnectionManager dataConnection,
                                @Nonnull final ReportEventServiceClient client) {
        mDataConnection = dataConnection;
        mEventConfig = QOSEventConfig.INSTANCE;
        // The batched policy is tied to the QOS event type and takes its retry limit from the
        // config at construction time.
        mEventPolicy = new BatchedEventPolicy(EventType.QOS, mEventConfig.getMaxRetries());
        // One helper is shared by every batch event this factory creates.
        mBatchedEventHelper = new BatchedEventHelper(mEventConfig);
        mReportEventServiceClient = client;
    }
    
    /**
     * Constructor 
     */
    public QOSBatchedEventModelFactory(@Nonnull final ReportEventServiceClient client) {
        // The public path uses the process-wide connection manager from
        // NetworkConnectionManager.getInstance().
        this(NetworkConnectionManager.getInstance(), client);
    }
    
    @Nonnull
    @Override
    public QOSBatchedEvent createEvent(final EventData data) {
        return new QOSBatchedEvent(data, mEventPolicy, mBatchedEventHelper, mDataConnection, mEventConfig, mReportEventServiceClient);
    }

}
