package com.amazon.avod.contentrestriction;

import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * <p>
 * Builder for the {@link com.amazon.avod.contentrestriction.Restrictions} object, used to assemble
 * necessary pieces of information about which actions are restricted and with which type of
 * Restrictions.
 * </p>
 * <p>
 * Action Restrictions are optional, so if one is not defined, the matching action will be defaulted
 * to {@link com.amazon.avod.core.constants.RestrictionType#NONE}.
 * </p>
 * <p>
 * PIN lengths are also optional, so if one is not provided, it will be treated as unknown, with
 * 0 as the sentinel value.
 * </p>
 */
public class RestrictionsBuilder {

    /**
     * Restriction fields start at NONE, so a fresh builder builds an object equal to
     * Restrictions.NO_RESTRICTIONS.
     */
    private RestrictionType mPlaybackRestriction = RestrictionType.NONE;
    private RestrictionType mPurchaseRestriction = RestrictionType.NONE;
    private RestrictionType mDetailsPageRestriction = RestrictionType.NONE;
    /**
     * 0 matches Restrictions.NO_PIN_LENGTH_PROVIDED, the not-provided sentinel.
     */
    private int mPlaybackPinLength = 0;
    private int mPurchasePinLength = 0;

    /**
     * Builds a new {@link com.amazon.avod.contentrestriction.Restrictions} object using the
     * current state of this builder. Will never fail to return a valid object.
     * 
     * @return A newly constructed {@link com.amazon.avod.contentrestriction.Restrictions} object
     * with the state of this Builder.
     */
    @Nonnull
    public Restrictions build() {
        // Each call creates a new object from the current fields. Later setter calls do not change
        // objects already built, so one builder can be reused.
        return new Restrictions(mPlaybackRestriction,
                mPurchaseRestriction,
                mDetailsPageRestriction,
                mPlaybackPinLength,
                mPurchasePinLength);
    }

    /**
     * Sets the details page restriction action to the given value.
     * 
     * @param detailsPageRestriction A Details Page Restriction. Must not be null, and will fail if
     * null.
     * @return This builder, for chaining calls.
     */
    @Nonnull
    public RestrictionsBuilder setDetailsPageRestriction(@Nonnull final RestrictionType detailsPageRestriction) {
        // A null value fails here, at set time, with NullPointerException. Because of this check,
        // build itself never sees a null field.
        mDetailsPageRestriction = Preconditions.checkNotNull(detailsPageRestriction, "detailsPageRestriction");
        return this;
    }

    /**
     * Sets the playback pin length.
     * 
     * @param playbackPinLength The pin length to be used for the content restrictions playback
     * action. 0 is a sentinel to mean not provided.
     * @return This builder, for chaining calls.
     */
    @Nonnull
    public RestrictionsBuilder setPlaybackPinLength(final int playbackPinLength) {
        // Stored without checks. Passing 0 resets the length to not provided, and negative values
        // are kept as given.
        mPlaybackPinLength = playbackPinLength;
        return this;
    }

    /**
     * Sets the Restriction for the Playback Action.
     * 
     * @param playbackRestriction A playback restriction. Not null. Will fail if attempted.
     * @return This builder, for chaining calls.
     */
    @Nonnull
    public RestrictionsBuilder setPlaybackRestriction(@Nonnull final RestrictionType playbackRestriction) {
        // Like the other restriction setters, this rejects null immediately rather than in build.
        mPlaybackRestriction = Preconditions.checkNotNull(playbackRestriction, "playbackRestriction");
        return this;
    }

    /**
     * Sets the purchase pin length.
     * 
     * @param purchasePinLength The pin length to be used for the content restrictions purchase
     * action. 0 is a sentinel to mean not provided.
     * @return This builder, for chaining calls.
     */
    @Nonnull
    public RestrictionsBuilder setPurchasePinLength(final int purchasePinLength) {
        // Stored without checks, as with the playback length.
        mPurchasePinLength = purchasePinLength;
        return this;
    }

    /**
     * Sets the Restriction for the Purchase Action.
     * 
     * @param purchaseRestriction A purchase restriction. Not null. Will fail if attempted.
     * @return This builder, for chaining calls.
     */
    @Nonnull
    public RestrictionsBuilder setPurchaseRestriction(@Nonnull final RestrictionType purchaseRestriction) {
        mPurchaseRestriction = Preconditions.checkNotNull(purchaseRestriction, "purchaseRestriction");
        return this;
    }
}
