/*
 * Builds QOSImmediateEvent objects for the event manager. Each event shares one default retry
 * policy, connection manager, config and report client, all fixed when the factory is constructed.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;
import com.google.common.annotations.VisibleForTesting;

/**
 * Constructor for standard QOS Immediate events
 */
public class QOSImmediateEventModelFactory implements EventModelFactory {

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final QOSEventConfig mEventConfig;
    private final EventPolicy mImmediateEventPolicy;
    private final ReportEventServiceClient mReportEventServiceClient;
    
    /**
     * Lets the caller supply the connection manager; the config is still always
     * QOSEventConfig.INSTANCE.
     */
    @VisibleForTesting
    QOSImmediateEventModelFactory(final NetworkConnectionManager networkConnectionManager,
            final ReportEventServiceClient client) {
        mNetworkConnectionManager = networkConnectionManager;
        mEventConfig = QOSEventConfig.INSTANCE;
        // Takes its retry limit from the same config getter as the batched factory, but uses
        // DefaultEventPolicy rather than a batched policy.
        mImmediateEventPolicy = new DefaultEventPolicy(mEventConfig.getMaxRetries());
        mReportEventServiceClient = client;
    }
    
    /**
     * Constructor
     * @param client the service client used to report the events
     */
    public QOSImmediateEventModelFactory(final ReportEventServiceClient client) {
        // The public path uses the process-wide connection manager.
        this(NetworkConnectionManager.getInstance(), client);
    }
    
    @Override
    public Event createEvent(final EventData data) {
        // Declared to return Event, whereas the batched factory returns its concrete event type.
        return new QOSImmediateEvent(data, mImmediateEventPolicy, mNetworkConnectionManager, mEventConfig, mReportEventServiceClient);
    }

}
