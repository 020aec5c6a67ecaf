package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The content of a VAST {@code Ad} element: either an {@link VastInline} or a {@link VastWrapper}.
 */
public interface VastAdData {
    /**
     * @return the ad server system that served the ad.
     */
    @Nonnull
    VastAdSystem getAdSystem();

    /**
     * @return the error URIs of the ad, if any.
     */
    @Nullable
    List<URI> getErrors();

    /**
     * @return the ad specific extensions, if any.
     */
    @Nullable
    List<VastExtension> getExtensions();

    /**
     * @return the URIs to ping when an impression of the ad is counted.
     */
    @Nullable
    List<URI> getImpressions();
}
