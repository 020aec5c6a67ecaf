package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * The VAST element {@code CompanionClickTracking}: a URI to ping when a companion is clicked.
 */
public class VastCompanionClickTracking {
    private final int mId;
    private final URI mUri;

    public VastCompanionClickTracking(final int id, @Nullable final URI uri) {
        mId = id;
        mUri = uri;
    }

    public int getId() {
        return mId;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
