/*
 * Adapts ClickstreamConfig to the BatchedEventConfig contract that batched events use. Expiry age,
 * max batch age, max child count and max data size are read from the clickstream config on each
 * call. Name, priority and type are fixed for the CLSM_BATCH batch event. The only state held here
 * is the force-process flag.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * config for the batched Clickstream event.
 */
public class ClickstreamBatchedEventConfig implements BatchedEventConfig {
    private final ClickstreamConfig mClickstreamConfig;
    /**
     * Starts false. When set to true through setForceProcess, ClickstreamBatchedEvent.isReady
     * treats a batch as ready regardless of its size or age.
     */
    private boolean mShouldForceProcess = false;

    /**
     * @param clickstreamConfig An instance of {@link ClickstreamConfig}
     */
    public ClickstreamBatchedEventConfig(@Nonnull final ClickstreamConfig clickstreamConfig) {
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
    }

    @Override
    public long getChildExpiryAgeMillis() {
        // The child expiry uses the same setting that ClickstreamEvent and ClickstreamBatchedEvent
        // test against, so all three agree on when a child expires.
        return mClickstreamConfig.getEventExpiryAgeMillis();
    }

    @Override
    public String getEventName() {
        return "";
    }

    @Override
    public EventPriority getEventPriority() {
        return EventPriority.Low;
    }

    @Override
    public EventType getEventType() {
        return EventType.CLSM_BATCH;
    }

    @Override
    public long getMaxBatchAgeMillis() {
        return mClickstreamConfig.getMaxBatchAgeMillis();
    }

    @Override
    public int getMaxBatchChildCount() {
        // The same max batch size also triggers readiness in ClickstreamBatchedEvent.isReady.
        return mClickstreamConfig.getMaxBatchSize();
    }

    @Override
    public float getMaxBatchDataSizeKb() {
        return mClickstreamConfig.getMaxBatchDataSizeKb();
    }

    @Override
    public void setForceProcess(final boolean forceProcess) {
        mShouldForceProcess = forceProcess;
    }

    @Override
    public boolean shouldForceProcess() {
        return mShouldForceProcess;
    }
}
