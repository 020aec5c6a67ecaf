package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The VAST element {@code StaticResource}: the URI of a static creative and its MIME type.
 */
public class VastResourceStatic implements VastResource {
    private final String mCreativeType;
    private final URI mUri;

    public VastResourceStatic(@Nullable final String creativeType, @Nonnull final URI uri) {
        mCreativeType = creativeType;
        mUri = Preconditions.checkNotNull(uri, "uri");
    }

    @Nullable
    public String getCreativeType() {
        return mCreativeType;
    }

    @Nonnull
    public URI getUri() {
        return mUri;
    }
}
