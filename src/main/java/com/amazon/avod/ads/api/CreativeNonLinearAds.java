package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents non linear ads.
 */
public class CreativeNonLinearAds extends Creative {
    /**
     * Filled once in the constructor. getNonLinearAds returns this same mutable list, not a copy.
     */
    private final List<CreativeNonLinear> mNonLinearAds = Lists.newLinkedList();
    private final boolean mDisplayable;

    /**
     * Builds a {@code CreativeNonLinearAds} parented by the given {@code AdCreativeHolderNode} and registered with the
     * {@code AdHttpClient} for registering events with Ad Networks. The VAST information is used to populate its
     * internal data.
     *
     * @param nonLinearAdsNode the {@code AdCreativeHolderNode} that contains the parent elements
     *            of this {@code VastNonLinearAds} (e.g. {@code Ad}, {@code Wrapper}, etc.).
     * @param adHttpClient the {@code AdHttpClient} to report to various Ad Networks for tracking events
     * @param nonLinearAds the {@code VastNonLinearAds} used to build this {@code CreativeNonLinearAds}
     */
    public CreativeNonLinearAds(final @Nonnull AdCreativeHolderNode nonLinearAdsNode,
            final @Nonnull AdHttpClient adHttpClient, final @Nonnull VastNonLinearAds nonLinearAds,
            final @Nullable String id) {
        super(Preconditions.checkNotNull(nonLinearAdsNode),
                Preconditions.checkNotNull(adHttpClient),
                nonLinearAds.getTrackingEvents(),
                id);

        // Displayability follows the container's VAST type only. It is not derived from the
        // children's own isDisplayable values.
        mDisplayable = nonLinearAds instanceof VastInlineNonLinearAds;

        for (final VastWrapperNonLinear wrapperNonLinear : nonLinearAds.getNonLinearAds()) {
            // Passes this before construction finishes. The child only stores the reference and
            // reads the parent later, when a click is sent.
            mNonLinearAds.add(new CreativeNonLinear(getHttpClient(), this, wrapperNonLinear));
        }
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.nonlinear;
    }

    /**
     * Gets the list of {@code CreativeNonLinear}s contained within this {@code CreativeNonLinearAds}. Each
     * {@code CreativeNonLinear} may not be displayable due to wrapper tags.
     *
     * @return the list of {@code CreativeNonLinear}s contained within this {@code CreativeNonLinearAds}
     */
    public @Nonnull List<CreativeNonLinear> getNonLinearAds() {
        // Returns the live internal list, so a caller's changes alter this object.
        return mNonLinearAds;
    }

    @Override
    public boolean isDisplayable() {
        return mDisplayable;
    }
}
