/*
 * Reduces the offers of a single movie or episode Item to a fixed set of ownership and entitlement
 * answers. The constructor queries the item's TitleOffers once and stores the results in final
 * fields, so most getters return stored values instead of querying the offers again. Composite
 * answers such as isEntitledToWatch and isEntitledToDownload are computed at call time from those
 * fields, with the AVOD and FVOD checks deferring to stronger entitlements. OfferData separately
 * condenses an item's bought offer and subscription status, and Factory builds models through one
 * shared instance.
 */
package com.amazon.avod.core;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.SubscriptionInfo;
import com.amazon.avod.core.purchase.ContentOffer;
import com.amazon.avod.core.purchase.ContentOfferTransformer;
import com.amazon.avod.core.titlemodel.OwnershipModel;
import com.amazon.avod.core.titlemodel.PurchasableOfferTransformBuilder;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Ownership model for single items (movies, episodes) */
public class TitleOwnershipModel implements OwnershipModel {
    /**
     * Single shared resolver that backs the deprecated getDownloadAsinToUse.
     */
    private static final AsinResolver ASIN_RESOLVER = new AsinResolver();
    /**
     * Only instance of Factory, whose constructor is private.
     */
    public static final Factory FACTORY = new Factory();

    private final boolean mIsEntitledToUHD_HDR;
    private final boolean mIsEntitledToUHD;
    private final boolean mIsEntitledToHD;
    private final boolean mIsEntitledToSD;
    private final boolean mIsPrimeSubscriptionAvailable;
    private final boolean mIsAvodAvailable;
    private final boolean mIsThirdPartySubscriptionAvailable;
    private final boolean mIsBuyable;
    private final long mLatestOrderDate;
    private final int mAvailableDownloadRights;
    private final int mPrimeAvailableDownloadRights;
    private final boolean mIsDownloadableThroughPrimeOffer;
    private final Optional<TitleOffer.ThirdPartyOfferDetails> mThirdPartyOfferDetails;
    // Optional may be absent if there are no unowned prime offers
    private final Optional<TitleOffer> mUnownedPrimeOffer;
    /**
     * Built once in the constructor as a mutable copy of the unowned buyable offers, converted to
     * ContentOffer.
     */
    private final List<ContentOffer> mBuyableUnownedOffers;
    private final String mItemTitle;
    private final ImmutableList<ContentOffer> mThirdPartySubscribableOffers;
    private final TitleOffer mBestOwnedFVODOffer;
    private final TitleOffer mBestOwnedAVODOffer;
    private final TitleOffer mBestOwnedBoughtOffer;
    private final TitleOffer mBestOwnedSubscriptionOffer;
    /**
     * Non-null exactly when the title is treated as entitled through a third-party subscription.
     */
    private final TitleOffers.ThirdPartyTitleOffer mBestOwnedThirdPartySubscriptionOffer;
    private final TitleOffer mBestOwnedOffer;
    private final Optional<TitleOffer.ThirdPartyOfferDetails> mThirdPartyOwnershipDetails;
    private final boolean mHasOwnedPrimeSubscriptionOffer;

    /** Use {@link #FACTORY} to instantiate a new instance of this class */
    public TitleOwnershipModel(@Nonnull final Item item) {
        ContentType type = item.getContentType();
        // Collections fail fast with IllegalArgumentException, because every answer here is read
        // from one item's own offers.
        Preconditions.checkArgument(ContentType.isMovie(type) || ContentType.isEpisode(type),
                "TitleOwnershipModel can only be applied to single items (not collections)");
        
        final TitleOffers titleOffers = item.getTitleOffers();
        mItemTitle = item.getTitle();
        mBestOwnedFVODOffer = titleOffers.getBestOwnedViaFvodOffer();
        mBestOwnedAVODOffer = titleOffers.getBestOwnedViaAvodOffer();
        mBestOwnedSubscriptionOffer = titleOffers.getBestOwnedViaAmazonSubsOffer();
        mBestOwnedThirdPartySubscriptionOffer = titleOffers.getBestOwnedThirdPartySubscriptionOffer();
        mHasOwnedPrimeSubscriptionOffer = titleOffers.hasValidOwnedPrimeSubscriptionOffer();
        mIsAvodAvailable = titleOffers.hasValidAvodOffer();
        mIsThirdPartySubscriptionAvailable = titleOffers.hasValidThirdPartySubscriptionOffer();
        // Not the owned third-party offer; this is the details of the last entry in the sorted
        // unowned third-party subscriptions, or absent if there are none.
        mThirdPartyOfferDetails = getBestUnownedThirdPartyOffer(titleOffers);
        mBestOwnedBoughtOffer = titleOffers.getBestOwnedBoughtOffer();
        mBestOwnedOffer = titleOffers.getBestOwnedOffer();
        // Has to run after mBestOwnedOffer is assigned, because it reads that field rather than
        // asking titleOffers again.
        mThirdPartyOwnershipDetails = getBestOwnedThirdPartyOfferDetails(mBestOwnedOffer);
        boolean hasBestOwnedOffer = mBestOwnedOffer != null;
        // Each quality flag also implies every lower one, so an owned offer that is UHD but not
        // UHD_HDR gives UHD, HD and SD true and UHD_HDR false; with no best owned offer, all four
        // are false.
        mIsEntitledToUHD_HDR = hasBestOwnedOffer && mBestOwnedOffer.isUHD_HDR();
        mIsEntitledToUHD = hasBestOwnedOffer && (mIsEntitledToUHD_HDR || mBestOwnedOffer.isUHD());
        mIsEntitledToHD = hasBestOwnedOffer && (mIsEntitledToUHD || mBestOwnedOffer.isHD());
        mIsEntitledToSD = hasBestOwnedOffer && (mIsEntitledToHD || mBestOwnedOffer.isSD());
        mIsPrimeSubscriptionAvailable = titleOffers.hasValidPrimeSubscriptionOffer();
        mIsBuyable = titleOffers.hasValidBuyableOffer();
        mLatestOrderDate = titleOffers.getLatestOrderDate();
        mAvailableDownloadRights = titleOffers.getAvailableDownloadRights();
        mPrimeAvailableDownloadRights = titleOffers.getPrimeAvailableDownloadRights();
        TitleOffer itemDownloadedOfferData = titleOffers.getBestOwnedViaPrimeSubsOffer();
        // Prime downloads need an owned Prime subscription offer that also allows consuming
        // downloads; owning the offer alone is not enough.
        mIsDownloadableThroughPrimeOffer =  itemDownloadedOfferData != null && itemDownloadedOfferData.canConsumeDownloads();
        mUnownedPrimeOffer = titleOffers.getUnownedPrimeOffer();
        mBuyableUnownedOffers = contentOffersForUnownedBuyableOffers(item.getContentType(), titleOffers);
        mThirdPartySubscribableOffers = contentOffersForUnownedThirdPartySubscriptions(item.getContentType(), titleOffers);
    }

    @Nonnull
    private static List<ContentOffer> contentOffersForUnownedBuyableOffers(@Nonnull final ContentType contentType, @Nonnull final TitleOffers titleOffers) {
        // Lists.transform only returns a lazy view, so copying it into an ArrayList runs the
        // conversion once, here, instead of on every read.
        return Lists.newArrayList(Lists.transform(titleOffers.getBuyableUnownedOffers(), PurchasableOfferTransformBuilder.startPurchase(contentType)));
    }

    @Nonnull
    private ImmutableList<ContentOffer> contentOffersForUnownedThirdPartySubscriptions(@Nonnull final ContentType contentType, @Nonnull final TitleOffers titleOffers) {
        final List<TitleOffers.ThirdPartyTitleOffer> thirdPartyOffers = titleOffers.getSortedUnownedThirdPartySubscriptions();
        // Iterables.transform is lazy too; copyOf materializes it so the stored list keeps the
        // sorted order of the unowned third-party subscriptions.
        return ImmutableList.copyOf(Iterables.transform(thirdPartyOffers, new ContentOfferTransformer.ThirdPartyOfferToContentOfferTransform(contentType)));
    }

    private static Optional<TitleOffer.ThirdPartyOfferDetails> getBestOwnedThirdPartyOfferDetails(@Nullable final TitleOffer bestOwnedOffer) {
        // Details are only read when the best owned offer is itself a third-party subscription; a
        // best owned purchase, for example, yields absent even if it carries details.
        return ((bestOwnedOffer == null) || !bestOwnedOffer.isThirdPartySubscription())
               ? Optional.<TitleOffer.ThirdPartyOfferDetails>absent()
               : bestOwnedOffer.getThirdPartyOfferDetails();
    }

    private static Optional<TitleOffer.ThirdPartyOfferDetails> getBestUnownedThirdPartyOffer(@Nonnull final TitleOffers titleOffers) {
        final ImmutableList<TitleOffers.ThirdPartyTitleOffer> thirdPartyOffers = titleOffers.getSortedUnownedThirdPartySubscriptions();
        // Takes the final element of the sorted list, not the first; an empty list gives absent
        // rather than an exception.
        return thirdPartyOffers.isEmpty()
               ? Optional.<TitleOffer.ThirdPartyOfferDetails>absent()
               : Optional.of(Iterables.getLast(thirdPartyOffers).mThirdPartyOfferDetails);
    }

    /**
     * Returns asin to use for download related operations.
     *  @param item The actual item to determine the asin to use for.
     */
    @Deprecated
    public static String getDownloadAsinToUse(final Item item) {
        return ASIN_RESOLVER.getDownloadAsinToUse(item);
    }

    /**
     * Returns true if this title should be marked as owned by the subscription.
     */
    private boolean isOwnedBySubscription() {
        // A best owned Amazon subscription offer counts only if it also reports itself as a
        // subscription.
        return mBestOwnedSubscriptionOffer != null && mBestOwnedSubscriptionOffer.isSubscription();
    }

    public int getAvailableDownloadRights() {
        return mAvailableDownloadRights;
    }

    @Override
    public Optional<TitleOffer> getBestOwnedOffer() {
        return Optional.fromNullable(mBestOwnedOffer);
    }

    @Override
    public List<ContentOffer> getBuyableUnownedOffers() {
        return mBuyableUnownedOffers;
    }

    public String getItemTitle() {
        return mItemTitle;
    }

    public long getLatestOrderDate() {
        return mLatestOrderDate;
    }

    public int getPrimeAvailableDownloadRights() {
        return mPrimeAvailableDownloadRights;
    }

    @Override
    public TitleOffer getRentalInfo() {
        // Returns the bought offer only when it is a rental, otherwise null, so a purchased title
        // has no rental info.
        return isEntitledViaRental() ? mBestOwnedBoughtOffer : null;
    }

    @Override
    public long getSubscriptionOfferEnd() {
        // Reads the best owned Amazon subscription offer without a null check, so callers should
        // first establish that the title is owned through such an offer.
        return mBestOwnedSubscriptionOffer.getOfferEnd();
    }

    @Override
    public Optional<TitleOffer.ThirdPartyOfferDetails> getThirdPartyOfferDetails() {
        return mThirdPartyOfferDetails;
    }

    @Override
    public Optional<TitleOffer.ThirdPartyOfferDetails> getThirdPartyOwnershipDetails() {
        return mThirdPartyOwnershipDetails;
    }

    @Nonnull
    @Override
    public Optional<TitleOffer> getUnownedPrimeOffer() {
        return mUnownedPrimeOffer;
    }

    @Nonnull
    @Override
    public ImmutableList<ContentOffer> getUnownedThirdPartyContentOffers() {
        return mThirdPartySubscribableOffers;
    }

    /** Is the user entitled to watch any provided asin at top level */
    @Deprecated
    public boolean isAsinOwned() {
        return isEntitledToWatch();
    }

    @Override
    public boolean isAvodAvailable() {
        return mIsAvodAvailable;
    }

    public boolean isBuyable() {
        return mIsBuyable;
    }

    public boolean isDownloadableThroughPrimeOffer() {
        return mIsDownloadableThroughPrimeOffer;
    }

    @Override
    public boolean isEntitledToDownload() {
        // Purchase, rental or a download-capable Prime offer allow downloads; AVOD, FVOD and
        // third-party entitlements do not count here even though they count for watching.
        return isEntitledViaPurchase() || isEntitledViaRental() || mIsDownloadableThroughPrimeOffer;
    }

    @Override
    public boolean isEntitledToHD() {
        return mIsEntitledToHD;
    }

    @Override
    public boolean isEntitledToSD() {
        return mIsEntitledToSD;
    }

    @Override
    public boolean isEntitledToUHD() {
        return mIsEntitledToUHD;
    }

    @Override
    public boolean isEntitledToUHD_HDR() {
        return mIsEntitledToUHD_HDR;
    }

    @Override
    public boolean isEntitledToWatch() {
        // Uses isOwnedBySubscription, which checks the best owned Amazon subscription offer, not
        // the separate Prime flag returned by isEntitledViaPrimeSubscription.
        return isEntitledViaPurchase() ||
               isEntitledViaRental() ||
               isOwnedBySubscription() ||
               isEntitledViaAVOD() ||
               isEntitledViaFVOD() ||
               isEntitledViaThirdPartySubscription();
    }

    @Override
    public boolean isEntitledViaAVOD() {
        // AVOD is the weakest entitlement: it is reported only when no Prime, rental, purchase,
        // FVOD or third-party entitlement applies, so with both FVOD and AVOD owned and nothing
        // else, FVOD is true and AVOD false.
        return mBestOwnedAVODOffer != null && !isEntitledViaPrimeSubscription() && !isEntitledViaRental() && !isEntitledViaPurchase() && !isEntitledViaFVOD() && !isEntitledViaThirdPartySubscription();
    }

    @Override
    public boolean isEntitledViaFVOD() {
        // Yields to Prime, rental, purchase and third-party entitlements but not to AVOD, which
        // keeps AVOD and FVOD from both being true.
        return mBestOwnedFVODOffer != null && !isEntitledViaPrimeSubscription() && !isEntitledViaRental() && !isEntitledViaPurchase() && !isEntitledViaThirdPartySubscription();
    }

    @Override
    public boolean isEntitledViaPrimeSubscription() {
        return mHasOwnedPrimeSubscriptionOffer;
    }

    @Override
    public boolean isEntitledViaPurchase() {
        return mBestOwnedBoughtOffer != null && mBestOwnedBoughtOffer.isPurchase();
    }

    @Override
    public boolean isEntitledViaRental() {
        return mBestOwnedBoughtOffer != null && mBestOwnedBoughtOffer.isRental();
    }

    @Override
    public boolean isEntitledViaThirdPartySubscription() {
        return mBestOwnedThirdPartySubscriptionOffer != null;
    }

    @Override
    public boolean isPrimeSubscriptionAvailable() {
        return mIsPrimeSubscriptionAvailable;
    }

    @Override
    public boolean isThirdPartySubscriptionAvailable() {
        return mIsThirdPartySubscriptionAvailable;
    }

    /**
     * Snapshot of one item's subscription status and best owned bought offer, with fixed defaults
     * when nothing was bought.
     */
    public static class OfferData {
        public final SubscriptionInfo mSubscription;
        public final long mRentalExpiryFromNow;
        public final String mFormatType;
        public final String mOfferType;
        public final boolean mIsRentalStarted;
        public final long mRentalExpiryFromStart;

        public OfferData(@Nonnull final Item item) {
            Preconditions.checkNotNull(item, "item");
            TitleOffers titleOffers = item.getTitleOffers();
            mSubscription = determineSubscriptionStatus(titleOffers);

            TitleOffer ownedTitleOffer = titleOffers.getBestOwnedBoughtOffer();
            ItemOwnership itemOwnership = ownedTitleOffer == null ? null : ownedTitleOffer.getItemOwnership();
            boolean isOwned = itemOwnership != null;
            // With no bought offer or no ownership record, rental expiry from now is 0 and the
            // rental counts as not started.
            mRentalExpiryFromNow = isOwned ? itemOwnership.getRentalExpiryFromNowValue() : 0L;
            mIsRentalStarted = isOwned && itemOwnership.isRentalStarted();

            boolean ownedOffer = ownedTitleOffer != null;
            // Without a bought offer, expiry from start is -1 and the format and offer types are
            // null; these depend only on the offer, not on its ownership record.
            mRentalExpiryFromStart = ownedOffer ? ownedTitleOffer.getExpiryFromStart() : -1L;
            mFormatType = ownedOffer ? ownedTitleOffer.getFormatType() : null;
            mOfferType = ownedOffer ? ownedTitleOffer.getOfferType() : null;
        }

        private static SubscriptionInfo determineSubscriptionStatus(@Nonnull final TitleOffers titleOffers) {
            final TitleOffer bestOwnedSubscriptionOffer = titleOffers.getBestOwnedViaAmazonSubsOffer();
            final boolean isSubscribed = bestOwnedSubscriptionOffer != null;
            // Checks run in strict order: owned Amazon subscription (Prime or other), then owned
            // third-party, then available Prime, any available subscription, available
            // third-party; for example, an item with no owned subscriptions but a valid Prime
            // offer gives PRIME_AVAILABLE even if a third-party offer is also valid.
            if (isSubscribed && bestOwnedSubscriptionOffer.isPrimeSubscription()) {
                return SubscriptionInfo.PRIME_ENROLLED;
            } else if (isSubscribed) {
                return SubscriptionInfo.UNKNOWN_ENROLLED;
            } else if (titleOffers.getBestOwnedThirdPartySubscriptionOffer() != null) {
                return SubscriptionInfo.THIRD_PARTY_ENROLLED;
            } else if (titleOffers.hasValidPrimeSubscriptionOffer()) {
                return SubscriptionInfo.PRIME_AVAILABLE;
            } else if (titleOffers.hasValidSubscriptionOffer()) {
                return SubscriptionInfo.UNKNOWN_AVAILABLE;
            } else if (titleOffers.hasValidThirdPartySubscriptionOffer()) {
                return SubscriptionInfo.THIRD_PARTY_AVAILABLE;
            } else {
                return SubscriptionInfo.UNAVAILABLE;
            }
        }
    }

    public static class Factory {
        /**
         * Private so that models are created only through FACTORY.
         */
        private Factory() { }

        @Nonnull
        public TitleOwnershipModel createForItem(@Nonnull final Item item) {
            return new TitleOwnershipModel(item);
        }
    }
}
