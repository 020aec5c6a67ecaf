package com.amazon.avod.ads.parser.vast;

import com.google.common.base.MoreObjects;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The VAST element {@code Tracking}: a URI to ping when the given event happens.
 */
public class VastTracking {
    private final VastTrackingEventType mEventType;
    private final VastOffset mOffset;
    private final URI mUri;

    /**
     * @param eventType the event that triggers the ping; null when the attribute was absent.
     * @param offset the offset of a progress event, if given.
     * @param uri the URI to ping.
     */
    public VastTracking(@Nullable final VastTrackingEventType eventType, @Nullable final VastOffset offset,
            @Nullable final URI uri) {
        mEventType = eventType;
        mOffset = offset;
        mUri = uri;
    }

    @Nullable
    public VastTrackingEventType getEventType() {
        return mEventType;
    }

    @Nullable
    public VastOffset getOffset() {
        return mOffset;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("event", mEventType)
                .add("offset", mOffset)
                .add("uri", mUri)
                .toString();
    }
}
