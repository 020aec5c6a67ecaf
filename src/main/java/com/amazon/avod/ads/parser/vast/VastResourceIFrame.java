package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nonnull;

/**
 * The VAST element {@code IFrameResource}: the URI of a creative shown in an iframe.
 */
public class VastResourceIFrame implements VastResource {
    private final URI mUri;

    public VastResourceIFrame(@Nonnull final URI uri) {
        mUri = Preconditions.checkNotNull(uri, "uri");
    }

    @Nonnull
    public URI getUri() {
        return mUri;
    }
}
