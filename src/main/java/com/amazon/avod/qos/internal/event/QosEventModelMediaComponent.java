/*
 * Registers the three QOS event factories with the event manager so stored events of each QOS type
 * can be rebuilt as sendable events. The injected constructor uses the process-wide EventManager
 * and builds a batched and an immediate factory around the same report client, plus a
 * QOSEventModelFactory. The four-argument constructor lets callers supply all of these instead.
 * Nothing is registered until initialize is called.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.qos.internal.service.ReportEventServiceClient;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Does the injection and binding of various QOS objects with the EventManager, in order to make events fire.
 */
@Singleton
public class QosEventModelMediaComponent implements MediaComponent {

    private final EventManager mEventManager;
    private final QOSBatchedEventModelFactory mBatchedFactory;
    private final QOSImmediateEventModelFactory mImmediateFactory;
    private final QOSEventModelFactory mModelFactory;
    
    /**
     * All-argument constructor; it only stores the references and registers nothing.
     */
    public QosEventModelMediaComponent(@Nonnull final EventManager eventManager,
            @Nonnull final QOSBatchedEventModelFactory batchedEventModelFactory,
            @Nonnull final QOSImmediateEventModelFactory immediateEventModelFactory,
            @Nonnull final QOSEventModelFactory modelFactory) {
        mEventManager = eventManager;
        mBatchedFactory = batchedEventModelFactory;
        mImmediateFactory = immediateEventModelFactory;
        mModelFactory = modelFactory;
    }
    
    /**
     * Constructor
     * @param client the service client used to report the events
     */
    @Inject
    public QosEventModelMediaComponent(@Nonnull final ReportEventServiceClient client) {
        this(EventManager.getInstance(),
                new QOSBatchedEventModelFactory(client),
                new QOSImmediateEventModelFactory(client),
                new QOSEventModelFactory());
    }

    @Override
    public void initialize() {
        // Each event type maps to one factory: QOS_BATCHED data becomes QOSBatchedEvent,
        // QOS_IMMEDIATE data becomes QOSImmediateEvent, and plain QOS goes to mModelFactory.
        mEventManager.registerEventType(EventType.QOS, mModelFactory);
        mEventManager.registerEventType(EventType.QOS_BATCHED, mBatchedFactory);
        mEventManager.registerEventType(EventType.QOS_IMMEDIATE, mImmediateFactory);
    }
}
