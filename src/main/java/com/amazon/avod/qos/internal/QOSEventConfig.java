/*
 * Supplies the batching limits and metadata for QOS batched events through one shared instance.
 * Each limit is a named configuration value created once in the private constructor with a
 * default, and each getter asks that value for its setting on every call instead of keeping a copy
 * here. The force-process flag is the only state held directly in this class; it starts false and
 * changes only through setForceProcess.
 */
package com.amazon.avod.qos.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Holds configuration values for QOS Type Batched Events.
 */
public class QOSEventConfig extends MediaConfigBase implements BatchedEventConfig {

    /**
     * The constructor is private, so this is the only instance, and every caller shares the same
     * limits and the same force-process flag.
     */
    public static final QOSEventConfig INSTANCE = new QOSEventConfig();
    
    private final ConfigurationValue<Float> mMaxBatchDataSizeKb;
    private final ConfigurationValue<Integer> mMaxBatchChildCount;
    private final ConfigurationValue<Long> mMaximumBatchAgeMillis;
    private final ConfigurationValue<Integer> mMaximumPolicyRetries;
    private final ConfigurationValue<Boolean> mSendBatchEventsOverWAN;
    
    /**
     * Kept only in memory, not in configuration; it is false from class load until setForceProcess
     * changes it.
     */
    private boolean mShouldForceProcess = false;
    
    
    private QOSEventConfig() {
        // Defaults: a 2-megabyte batch size limit expressed in kilobytes, 30 children per batch,
        // an age of one hour (3,600,000 ms), 3 upload retries, and WAN sending off.
        mMaxBatchDataSizeKb = newFloatConfigValue("qos_maximumBatchDataSizeKb", DataUnit.MEGABYTES.toKiloBytes(2.0F));
        mMaxBatchChildCount = newIntConfigValue("qos_maximumBatchUploadSize", 30);
        mMaximumBatchAgeMillis = newLongConfigValue("qos_maximumBatchAgeMillis", TimeUnit.HOURS.toMillis(1));
        mMaximumPolicyRetries = newIntConfigValue("qos_maximumBatchUploadRetries", 3);
        mSendBatchEventsOverWAN = newBooleanConfigValue("qos_sendBatchEventsOverWAN", false);
    }

    @Override
    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    @Override
    public int getMaxBatchChildCount() {
        return mMaxBatchChildCount.getValue();
    }

    @Override
    public long getMaxBatchAgeMillis() {
        return mMaximumBatchAgeMillis.getValue();
    }

    @Override
    public long getChildExpiryAgeMillis() {
        // Child's shouldn't expire
        return Long.MAX_VALUE;
    }

    @Override
    public EventType getEventType() {
        return EventType.QOS_BATCHED;
    }

    @Override
    public String getEventName() {
        // N/A for batched events
        return "";
    }

    @Override
    public EventPriority getEventPriority() {
        return EventPriority.Low;
    }
    
    @Override
    public boolean shouldForceProcess() {
        return mShouldForceProcess;
    }
    
    /**
     * Changes the flag for every user of INSTANCE, because the singleton holds a single copy of
     * it.
     */
    @Override
    public void setForceProcess(final boolean shouldForceProcess) {
        mShouldForceProcess = shouldForceProcess;
    }
    
    public int getMaxRetries() {
        return mMaximumPolicyRetries.getValue();
    }
    
    /**
     * @return true if events should be sent over WAN connections, false otherwise
     */
    public boolean getSendBatchEventsOverWAN() {
        // Returns false unless qos_sendBatchEventsOverWAN is configured otherwise.
        return mSendBatchEventsOverWAN.getValue();
    }
    
}
