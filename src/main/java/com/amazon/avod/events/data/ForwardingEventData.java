/*
 * Decorator base that sends every EventData call on to a wrapped event, so a subclass overrides
 * only the calls it changes. Getters and setters both reach the inner object, so changes made
 * through the wrapper land on the wrapped event and can be seen through it.
 */
package com.amazon.avod.events.data;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public abstract class ForwardingEventData implements EventData {
    /**
     * The wrapped event; all event state lives here and none in this class.
     */
    private final EventData mInner;

    public ForwardingEventData(@Nonnull final EventData inner) {
        // Rejects null at once with a NullPointerException named "inner", so a wrapper can never
        // be built around nothing.
        mInner = Preconditions.checkNotNull(inner, "inner");
    }

    @Override
    public long getAgeMillis() {
        return mInner.getAgeMillis();
    }

    @Override
    public String getBody() {
        return mInner.getBody();
    }

    @Override
    public long getId() {
        return mInner.getId();
    }

    @Override
    public String getName() {
        return mInner.getName();
    }

    @Override
    public EventPriority getPriority() {
        return mInner.getPriority();
    }

    @Override
    public int getRetryCount() {
        return mInner.getRetryCount();
    }

    @Override
    public String getSessionId() {
        return mInner.getSessionId();
    }

    @Override
    public String getTag() {
        return mInner.getTag();
    }

    @Override
    public long getTimestampMillis() {
        return mInner.getTimestampMillis();
    }

    @Override
    public EventType getType() {
        return mInner.getType();
    }

    @Override
    public void incrementRetryCount() {
        mInner.incrementRetryCount();
    }

    @Override
    public boolean isProcessed() {
        return mInner.isProcessed();
    }

    @Override
    public void setBody(final String body) {
        mInner.setBody(body);
    }

    @Override
    public void setId(final long eventId) {
        mInner.setId(eventId);
    }

    @Override
    public void setProcessed() {
        mInner.setProcessed();
    }

    @Override
    public void setTag(final String tag) {
        mInner.setTag(tag);
    }

    @Override
    public String toString() {
        // toString is passed through too, so a wrapper prints exactly like the event it wraps.
        return mInner.toString();
    }
}
