package com.amazon.avod.media.events.dao;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Data Transfer Object for one stored media event: its sequence, the app instance it belongs
 * to (null until known), its time, its type name and its serialized payload.
 */
public class MediaEventRecord {
    private final long mSequence;
    private final String mAppInstanceId;
    private final long mTimeStamp;
    private final String mType;
    private final String mPayload;

    public MediaEventRecord(final long sequence,
                            @Nullable final String appInstanceId,
                            final long timeStamp,
                            @Nonnull final String type,
                            @Nonnull final String payload) {
        mSequence = sequence;
        mAppInstanceId = appInstanceId;
        mTimeStamp = timeStamp;
        mType = Preconditions.checkNotNull(type, "type");
        mPayload = Preconditions.checkNotNull(payload, "payload");
    }

    public long getSequence() {
        return mSequence;
    }

    @Nullable
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Nonnull
    public String getType() {
        return mType;
    }

    @Nonnull
    public String getPayload() {
        return mPayload;
    }
}
