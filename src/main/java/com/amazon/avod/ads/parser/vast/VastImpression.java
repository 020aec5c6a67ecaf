package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The VAST element {@code Impression}: a URI to ping when the ad's impression is counted.
 */
public class VastImpression {
    private final String mId;
    private final URI mUri;

    public VastImpression(@Nullable final String id, @Nullable final URI uri) {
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
