/*
 * Holds one event record as a mutable value object. Type, name, session, priority and creation
 * time are fixed when it is built, while id, tag, body, retry count and processed flag can change
 * later. The full constructor takes every value as given, and the short one makes a new event
 * stamped with the current clock. Age is worked out again on each call from the stored timestamp,
 * and toString puts every field into one sanitized line.
 */
package com.amazon.avod.events.data;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.util.DLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BaseEventData implements EventData {
    /**
     * Sentinel id for an event that has not been given an id yet; setId replaces it.
     */
    public static final long UNASSIGNED = -1;

    private long mId;
    private final EventType mType;
    private final String mName;
    private final String mSessionId;
    private final EventPriority mPriority;
    private final long mTimestampMillis;
    private String mTag;
    private String mBody;
    private int mRetryCount;
    private boolean mIsProcessed;

    /**
     * Copies every argument as is with no checks, so it can rebuild an event whose id, time,
     * retries and processed flag are already known.
     */
    public BaseEventData(final long id,
                     @Nonnull final EventType type,
                     @Nonnull final String name,
                     @Nonnull final String sessionId,
                     @Nonnull final EventPriority priority,
                     final long timestampMillis,
                     @Nullable final String tag,
                     @Nonnull final String body,
                     final int retryCount,
                     final boolean isProcessed) {

        mId = id;
        mType = type;
        mName = name;
        mSessionId = sessionId;
        mPriority = priority;
        mTimestampMillis = timestampMillis;
        mTag = tag;
        mBody = body;
        mRetryCount = retryCount;
        mIsProcessed = isProcessed;
    }

    public BaseEventData(@Nonnull final EventType type,
                     @Nonnull final String name,
                     @Nonnull final String sessionId,
                     @Nonnull final EventPriority priority,
                     @Nullable final String tag,
                     @Nonnull final String body) {
        // A new event starts with the UNASSIGNED id, the current wall-clock time, zero retries and
        // not processed.
        this(UNASSIGNED, type, name, sessionId, priority, System.currentTimeMillis(), tag, body, 0, false);
    }

    @Override
    public long getAgeMillis() {
        // Measured against the wall clock at call time, so it grows between calls and is negative
        // if the clock now reads earlier than the stored timestamp.
        return System.currentTimeMillis() - mTimestampMillis;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public EventPriority getPriority() {
        return mPriority;
    }

    @Override
    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    @Override
    public EventType getType() {
        return mType;
    }

    @Override
    public void incrementRetryCount() {
        // Adds one per call with no locking, so counting is only exact when calls are not
        // concurrent.
        ++mRetryCount;
    }

    @Override
    public boolean isProcessed() {
        return mIsProcessed;
    }

    @Override
    public void setBody(final String body) {
        mBody = body;
    }

    @Override
    public void setId(final long eventId) {
        mId = eventId;
    }

    @Override
    public void setProcessed() {
        // One-way: no method here clears the flag once it is set.
        mIsProcessed = true;
    }

    @Override
    public void setTag(final String tag) {
        mTag = tag;
    }

    @Override
    public String toString() {
        // The time is formatted in the US locale with a numeric zone offset, and the age is cut
        // down to whole minutes, so 179999 ms shows as 2. The whole line goes through
        // DLog.sanitize_avod_message before it is returned.
        return DLog.sanitize_avod_message(String.format(Locale.US,
                "Event=[%d: %s/%s]; Session=[%s]; Time=[%s]; Age=[%dmins]; Tag=[%s]; Body=[%s]",
                getId(), getType(), getName(), getSessionId(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date(getTimestampMillis())),
                TimeUnit.MILLISECONDS.toMinutes(getAgeMillis()), getTag(), getBody()));
    }
}
