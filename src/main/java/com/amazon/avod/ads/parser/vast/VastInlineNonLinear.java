/*
 * Holds one inline VAST NonLinear overlay. The base class takes the sizing, timing and tracking
 * fields, and this subclass adds the resource to display, the click-through URI and the ad
 * parameters. All three added values are nullable and are stored as given, with no checks.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Used within {@link VastInlineNonLinearAds} to represent VAST NonLinear elements */
public class VastInlineNonLinear extends VastWrapperNonLinear {
    private final VastResource mResource;
    private final URI mNonLinearClickThrough;
    private final VastAdParameters mAdParameters;

    public VastInlineNonLinear(@Nullable final String id, @Nonnull final Integer width, @Nonnull final Integer height,
                               @Nullable final Integer expandedWidth, @Nullable final Integer expandedHeight,
                               @Nullable final Boolean scalable, @Nullable final Boolean maintainAspectRatio,
                               @Nullable final VastTimeSpan minSuggestedDuration, @Nullable final String apiFramework,
                               @Nullable final List<URI> nonLinearClickTracking, @Nullable final List<VastTracking> trackingEvents,
                               @Nullable final VastResource resource, @Nullable final URI nonLinearClickThrough,
                               @Nullable final VastAdParameters adParameters) {
        // Width and height are null-checked in the base constructor, so a null there throws
        // NullPointerException before the three fields below are assigned.
        super(id, width, height, expandedWidth, expandedHeight, scalable, maintainAspectRatio, minSuggestedDuration,
                apiFramework, nonLinearClickTracking, trackingEvents);
        this.mResource = resource;
        this.mNonLinearClickThrough = nonLinearClickThrough;
        this.mAdParameters = adParameters;
    }

    @Nullable
    public VastAdParameters getAdParameters() {
        // May be null, since the constructor accepts a null value and stores it unchanged.
        return mAdParameters;
    }

    @Nullable
    public URI getNonLinearClickThrough() {
        return mNonLinearClickThrough;
    }

    @Nullable
    public VastResource getResource() {
        return mResource;
    }
}
