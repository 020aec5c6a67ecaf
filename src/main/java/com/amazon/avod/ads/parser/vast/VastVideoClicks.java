/*
 * Holds the click-through link and the click-tracking and custom-click lists of a VAST VideoClicks
 * element, each stored as given and possibly null. The add-to-watchlist links are derived from the
 * custom clicks.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used within {@link VastLinear} to represent VAST element {@code VideoClicks}
 */
public class VastVideoClicks {
    private final VastVideoClickLink mClickThrough;
    private final List<VastVideoClickLink> mClickTracking;
    private final List<VastVideoClickLink> mCustomClick;

    public VastVideoClicks(@Nullable final VastVideoClickLink clickThrough,
                           @Nullable final List<VastVideoClickLink> clickTracking,
                           @Nullable final List<VastVideoClickLink> customClick) {
        this.mClickThrough = clickThrough;
        this.mClickTracking = clickTracking;
        this.mCustomClick = customClick;
    }

    @Nonnull
    public List<VastVideoClickLink> getAddToWatchlistClicks() {
        // Keeps only custom clicks whose id equals the WATCHLIST extension type's string, skipping
        // null entries. It returns a new immutable Guava list, or an empty list when there are no
        // custom clicks, so the result is never null.
        return mCustomClick != null ? FluentIterable.from(mCustomClick)
                .filter(new Predicate<VastVideoClickLink>() {
                    @Override
                    public boolean apply(@Nullable final VastVideoClickLink clickLink) {
                        return clickLink != null && VastExtensionType.WATCHLIST.toString().equals(clickLink.getId());
                    }
                })
                .toList()
                : Collections.<VastVideoClickLink>emptyList();
    }

    @Nullable
    public VastVideoClickLink getClickThrough() {
        return mClickThrough;
    }

    @Nullable
    public List<VastVideoClickLink> getClickTracking() {
        return mClickTracking;
    }

    @Nullable
    public List<VastVideoClickLink> getCustomClick() {
        return mCustomClick;
    }
}
