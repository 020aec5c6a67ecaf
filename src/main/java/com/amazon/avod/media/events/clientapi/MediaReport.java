package com.amazon.avod.media.events.clientapi;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One report for the media event reporting service: the events of one app instance, each already
 * serialized as JSON, and the time the report was made.
 */
public class MediaReport {
    private final String mAppInstanceId;
    private final long mTimestamp;
    private final ImmutableList<String> mEvents;

    public MediaReport(@Nonnull final String appInstanceId, final long timestamp, @Nonnull final List<String> events) {
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        mTimestamp = timestamp;
        mEvents = ImmutableList.copyOf(Preconditions.checkNotNull(events, "events"));
    }

    @Nonnull
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    /**
     * @return the wall clock time of the report, in milliseconds since the epoch
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * @return the events, each a complete JSON value
     */
    @Nonnull
    public ImmutableList<String> getEvents() {
        return mEvents;
    }
}
