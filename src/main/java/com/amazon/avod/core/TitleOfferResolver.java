package com.amazon.avod.core;

import com.amazon.avod.core.util.NullSafeTitleOfferPriorityComparator;
import com.amazon.avod.core.util.TitleOfferAdTreatmentComparator;
import com.amazon.avod.core.util.TitleOfferFormatTypeComparator;
import com.amazon.avod.core.util.TitleOfferOfferTypeComparatorForPlayback;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class encapsulates logic for selecting the best (according to a predefined logic) {@link TitleOffer} for download and playback.
 */
class TitleOfferResolver {
    /**
     * Null offers count as not owned, so every filter built on this predicate drops nulls before
     * ordering.
     */
    private static final Predicate<TitleOffer> IS_OFFER_OWNED = new Predicate<TitleOffer>() {
        @Override
        public boolean apply(@Nullable final TitleOffer titleOffer) {
            return (titleOffer != null) && titleOffer.isOwned();
        }
    };

    /**
     * @return {@code true} if {@code titleOffer} corresponds to an offer type which can be used to download the
     *         corresponding title. {@code false} otherwise.
     */
    private static final Predicate<TitleOffer> IS_DOWNLOADABLE_OFFER_TYPE = new Predicate<TitleOffer>() {
        @Override
        public boolean apply(@Nullable final TitleOffer titleOffer) {
            return (titleOffer != null) && (titleOffer.isRental() || titleOffer.isPurchase() || titleOffer.isPrimeSubscription());
        }
    };

    /**
     * @return {@code true} if {@code titleOffer} has valid download rights, {@code false} otherwise.
     */
    private static final Predicate<TitleOffer> HAS_DOWNLOAD_RIGHTS = new Predicate<TitleOffer>() {
        @Override
        public boolean apply(@Nullable final TitleOffer titleOffer) {

            if (titleOffer != null) {
                // An offer qualifies when its consumption types allow downloads, or when it has
                // available download rights.
                return (titleOffer.hasConsumptionTypes() && titleOffer.canConsumeDownloads()) || titleOffer.hasAvailableDownloadRights();
            }

            return false;
        }
    };

    /**
     * @return {@code true} if {@code titleOffer} corresponds to an offer type which can be used to download the
     *         corresponding title, the offer has valid download rights and is owned. {@code false} otherwise.
     */
    private static final Predicate<TitleOffer> IS_OFFER_QUALIFIED_FOR_DOWNLOAD =
            Predicates.and(
                    IS_DOWNLOADABLE_OFFER_TYPE,
                    HAS_DOWNLOAD_RIGHTS,
                    IS_OFFER_OWNED);

    /**
     * Ordering.compound consults each comparator only when the earlier ones tie: download
     * availability first, then offer type, then format type. nullsFirst ranks nulls lowest, so max
     * never picks one over a real offer.
     */
    private static final Ordering<TitleOffer> TITLE_OFFER_DOWNLOAD_ORDERING = Ordering.compound(ImmutableList.of(
            new TitleOfferDownloadRightsCheckComparator(),
            new TitleOfferOfferTypeComparatorForPlayback.TitleOfferOfferTypeComparatorForDownloadPlayback(),
            new TitleOfferFormatTypeComparator()
    )).nullsFirst();

    /**
     * For streaming, ad treatment decides first, then format type, then offer type. No null
     * handling is added here, because IS_OFFER_OWNED has already removed nulls.
     */
    private static final Ordering<TitleOffer> TITLE_OFFER_STREAMING_ORDERING = Ordering.compound(ImmutableList.of(
            new TitleOfferAdTreatmentComparator(),
            new TitleOfferFormatTypeComparator(),
            new TitleOfferOfferTypeComparatorForPlayback.TitleOfferOfferTypeComparatorForStreamingPlayback()
    ));

    /**
     * Given list of {@link TitleOffer}s, returns the greatest offer according to {@code offerOrdering} among those
     * matching {@code offerPredicate}, or null if none match.
     *
     * @param titleOffers list of title offers to pick the best offer from
     * @param offerPredicate predicate that determines which offers from the {@code titleOffers} are candidates for best offer
     * @param offerOrdering ordering to determine best offer candidates of {@code offerPredicate}
     * @return {@link TitleOffer}
     */
    @Nullable
    private static TitleOffer getBestAvailableOffer(
            @Nonnull final List<TitleOffer> titleOffers,
            @Nonnull final Predicate<TitleOffer> offerPredicate,
            @Nonnull final Ordering<TitleOffer> offerOrdering) {

        // Filtering is lazy, so offers are tested while max walks the iterator.
        final Iterator<TitleOffer> titleOffersAvailableIterator = FluentIterable.from(titleOffers).filter(offerPredicate).iterator();

        // Ordering.max throws on an empty iterator, hence the hasNext check. Among equally ranked
        // offers, the first in list order wins.
        return titleOffersAvailableIterator.hasNext() ? offerOrdering.max(titleOffersAvailableIterator) : null;
    }

    @Nullable
    TitleOffer getContentDownloadableOffer(@Nonnull final List<TitleOffer> titleOffers) {
        return getBestAvailableOffer(titleOffers, IS_OFFER_QUALIFIED_FOR_DOWNLOAD, TITLE_OFFER_DOWNLOAD_ORDERING);
    }

    @Nullable
    TitleOffer getContentPlaybackOffer(@Nonnull final List<TitleOffer> titleOffers) {
        return getBestAvailableOffer(titleOffers, IS_OFFER_OWNED, TITLE_OFFER_STREAMING_ORDERING);
    }

    /**
     * In this comparator, offers are ordered based on their download rights:
     * offers whose downloads are unavailable are prioritized below all other offers.
     */
    @SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
            justification = "We currently don't need to serialize TitleOffer, so we don't care whether the comparator is serializable or not")
    private static class TitleOfferDownloadRightsCheckComparator extends NullSafeTitleOfferPriorityComparator {
        /**
         * @return {@code true} if the offer has run out of offer level or available download rights, or its
         *         consumption types do not allow downloads.
         */
        private static boolean downloadUnavailable(@Nonnull final TitleOffer offer) {
            // Because && binds tighter than ||, the last clause reads as (has rights && count <=
            // 0). A count only matters when it is present. For example, an offer with offer-level
            // rights of 0 is unavailable, while an offer without offer-level rights is not judged
            // by that clause.
            return (offer.hasOfferLevelDownloadRights() && offer.getAvailableOfferLevelDownloadRights() <= 0)
                    || (offer.hasConsumptionTypes() && !offer.canConsumeDownloads())
                    || offer.hasAvailableDownloadRights() && offer.getAvailableDownloadRights() <= 0;
        }

        @Override
        protected int getPriority(@Nonnull final TitleOffer to) {
            // Unavailable offers get 0 and all others get 1; within each group, the later
            // comparators decide.
            return downloadUnavailable(to) ? 0 : 1;
        }
    }
}
