package com.amazon.avod.ads.parser.vmap;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The VMAP element {@code Tracking}: a URI to ping when the given ad break event happens.
 */
public class VmapTracking {
    private final VmapTrackingEventType mEventType;
    private final URI mUri;

    public VmapTracking(@Nullable final VmapTrackingEventType eventType, @Nullable final URI uri) {
        mEventType = eventType;
        mUri = uri;
    }

    @Nullable
    public VmapTrackingEventType getEventType() {
        return mEventType;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
