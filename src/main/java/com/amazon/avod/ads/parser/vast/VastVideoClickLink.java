package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * One link of the VAST element {@code VideoClicks}: a ClickThrough, ClickTracking or CustomClick,
 * with its optional id.
 */
public class VastVideoClickLink {
    private final String mId;
    private final URI mUri;

    public VastVideoClickLink(@Nullable final String id, @Nullable final URI uri) {
        mId = id;
        mUri = uri;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
