package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;

/**
 * Settings of a kind of batched event: what the batch event is, when a batch is ready to be sent
 * (child count, age, data size, or forced) and when a child expires.
 */
public interface BatchedEventConfig {
    /**
     * @return the age at which a child event expires
     */
    long getChildExpiryAgeMillis();

    String getEventName();

    EventPriority getEventPriority();

    EventType getEventType();

    /**
     * @return the age at which a batch is ready whatever its size
     */
    long getMaxBatchAgeMillis();

    /**
     * @return the number of children that fills a batch
     */
    int getMaxBatchChildCount();

    /**
     * @return the total size of the children's bodies at which a batch is ready
     */
    float getMaxBatchDataSizeKb();

    /**
     * While set, every batch is ready at once.
     */
    void setForceProcess(boolean forceProcess);

    boolean shouldForceProcess();
}
