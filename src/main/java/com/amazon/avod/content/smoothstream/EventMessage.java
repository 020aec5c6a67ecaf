package com.amazon.avod.content.smoothstream;

import android.support.annotation.Keep;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * An in-memory representation of an Event Message Box as specified in a
 * DASH MPD as part of an EventStream.
 */
public class EventMessage {
    // this is a unique identifier for an event among all events with the same
    // @schemeIdUri and @value as specified in the MPD.
    private final int mId;

    /**
     * Both strings and the message data are null-checked in the constructor, so the getters never
     * return null.
     */
    private final String mSchemeIdUri;
    private final String mValue;

    // this is the message data from the Event Message Box.
    private final ByteBuffer mMessageData;

    // this indicates the presentation time delta of the event.
    private final TimeSpan mPresentationTimeDelta;

    // this indicates the duration of the event.
    private final TimeSpan mEventDuration;

    @Keep
    public EventMessage(final int id, @Nonnull final String schemeIdUri, @Nonnull final String value, @Nonnull final ByteBuffer messageData,
            final int timeScale, final int presentationTimeDelta, final int eventDuration) {
        mId = id;
        mSchemeIdUri = Preconditions.checkNotNull(schemeIdUri, "schemeIdUri");
        mValue = Preconditions.checkNotNull(value, "value");
        mMessageData = Preconditions.checkNotNull(messageData, "messageData");
        // Both the delta and the duration are counts in units of timeScale, and they share that
        // scale. For example, timeScale 1000 with eventDuration 2500 describes 2.5 seconds.
        mPresentationTimeDelta = new TimeSpan(presentationTimeDelta, timeScale);
        mEventDuration = new TimeSpan(eventDuration, timeScale);
    }

    @Nonnull
    public TimeSpan getEventDuration() {
        return mEventDuration;
    }

    public int getId() {
        return mId;
    }

    @Nonnull
    public ByteBuffer getMessageData() {
        // The stored buffer itself is returned, so position or limit changes made by one reader
        // are seen by the next.
        return mMessageData;
    }

    @Nonnull
    public TimeSpan getPresentationTimeDelta() {
        return mPresentationTimeDelta;
    }

    @Nonnull
    public String getSchemeIdUri() {
        return mSchemeIdUri;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "EventMessage{" +
                "mId=" + mId +
                ", mSchemeIdUri='" + mSchemeIdUri + '\'' +
                ", mValue='" + mValue + '\'' +
                ", mMessageData=" + mMessageData +
                ", mPresentationTimeDelta=" + mPresentationTimeDelta +
                ", mEventDuration=" + mEventDuration +
                '}';
    }
}
