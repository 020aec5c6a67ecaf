package com.amazon.avod.contentrestriction;

import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class RestrictionsUtils {
    private final ContentRestrictionConfig mContentRestrictionConfig;

    /**
     * Uses the shared {@link ContentRestrictionConfig} instance.
     */
    public RestrictionsUtils() {
        // Shares the singleton config; the package-private constructor lets tests inject their
        // own.
        this(ContentRestrictionConfig.getInstance());
    }

    @VisibleForTesting
    RestrictionsUtils(@Nonnull final ContentRestrictionConfig contentRestrictionConfig) {
        mContentRestrictionConfig = Preconditions.checkNotNull(contentRestrictionConfig, "contentRestrictionConfig");
    }

    /**
     * Checks to see if offers should be behind a restriction
     *
     * @return  true to indicate the offer should be behind a maturity locked.
     *          False otherwise
     */
    public boolean needsRestrictionsAppliedToOffers(@Nonnull final RestrictionType playbackRestriction) {
        Preconditions.checkNotNull(playbackRestriction, "playbackRestriction");

        // If viewing restricted content is allowed, offers are locked only for other-server
        // restrictions. Otherwise, rating-based viewing restrictions lock offers as well.
        return mContentRestrictionConfig.isViewingRestrictedContentAllowed() ?
                RestrictionType.blockedFromOtherServerRestriction(playbackRestriction) :
                (RestrictionType.blockedFromViewingRestrictionRating(playbackRestriction)
                        || RestrictionType.blockedFromOtherServerRestriction(playbackRestriction));
    }
}
