package com.amazon.avod.core.titlemodel;

import com.amazon.avod.core.TitleOffer;
import com.amazon.avod.core.purchase.ContentOffer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The ownership model contains metadata for the title pertaining to how the title can be owned.
 * Titles can be owned via purchase, subscription, or rental transactions. It is conceivable that
 * this model can provide relevant offer data to the consumer so that they can make decisions as to
 * what experience to drive the consumer towards.
 *
 */
public interface OwnershipModel extends EntitlementModel {
    /**
     * Returns the prime offer that is not owned.
     * @return absent if an offer is not available or is already owned.
     */
    @Nonnull
    Optional<TitleOffer> getUnownedPrimeOffer();

    /**
     *
     * Returns the third-party subscription details. Like the prime offer, the title must be included
     * in the third-party offer.  If a title is already owned, no offer or availability is provided.
     * This is a {@link com.google.common.base.Optional} type and will not contain a value if the
     * subscription offer is not available.
     *
     * @return The third-party subscription details.
     */
    @Nonnull
    Optional<TitleOffer.ThirdPartyOfferDetails> getThirdPartyOfferDetails();

    /**
     *
     * Returns third party offer details, including the number of days until playback expiration.
     * Note, this will be returned only if third party offer is currently entitled by the user.
     *
     * @return a ThirdPartyOfferDetails object if the offer is currently entitled by the user, absent otherwise.
     */
    @Nonnull
    Optional<TitleOffer.ThirdPartyOfferDetails> getThirdPartyOwnershipDetails();

    /**
     * The best owned offer is a computed property based on the scoring of a clip, when owned. If the title is not
     * currently owned, {@link Optional#absent} is returned as no metadata regarding ownership will be returned.
     *
     * @return absent if the title is not owned
     */
    @Nonnull
    Optional<TitleOffer> getBestOwnedOffer();

    /**
     * Provides the end time of the subscription offer.
     * @return the end time for the subscription offer.
     */
    long getSubscriptionOfferEnd();

    /**
     * Provides a list of the currently available buyable offers that the user cannot find on their
     * profile. buy offers are not available for a profile if the user currently owns the offer.
     *
     * @return list of offer data that the profile can currently purchase.  List will be empty if
     * offers are ineligible to the user either because of not being available (owned) or ineligible based on their location.
     */
    List<ContentOffer> getBuyableUnownedOffers();

    /**
     * The object returned from this getter will not be null, regardless of if the title/clip is owned, AVOD or
     * subscription.  However, almost all data on the return value will be null.  Nullity checking of the {@link
     * TitleOffer#getOfferId()} will suffice to qualify a response as a current rental.
     *
     * @return a guaranteed {@link com.amazon.avod.core.TitleOffer}.
     */
    TitleOffer getRentalInfo();

    /**
     * This method must never return null. Implementations return an empty list when no unowned
     * third-party offers exist. Unlike getBuyableUnownedOffers, the result is immutable by type,
     * so callers must copy it before changing it.
     */
    @Nonnull
    ImmutableList<ContentOffer> getUnownedThirdPartyContentOffers();

    /**
     * Returns a boolean on if the user is entitled to the title and the title is available
     * for download. A subscription is required to download.
     * @return true when the entitled to download.
     */
    boolean isEntitledToDownload();

    /**
     * Returns a boolean on whether there is a subscription option that the user doesn't already have for the title.
     * This indicates if there is a way for the consumer to subscribe. This is called primeSubscription
     * to distinguish between third party offers which are also subscriptions.
     * @return true when there is an unowned prime offer driven model.
     */
    boolean isPrimeSubscriptionAvailable();

    /**
     * This is kept separate from isPrimeSubscriptionAvailable, whose contract covers only prime
     * offers. Third-party subscription availability is therefore asked here.
     */
    boolean isThirdPartySubscriptionAvailable();

    /**
     * This reports whether AVOD is offered for the title. It is distinct from isEntitledViaAVOD,
     * which reports how the user is entitled.
     */
    boolean isAvodAvailable();
}
