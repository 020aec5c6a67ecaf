package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;

@Deprecated
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the comparator is serializable or not", 
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class TitleOfferOfferTypeComparator implements Comparator<TitleOffer> {
    
    /**
     * Determines the offer type priority of the given {@link TitleOffer}.
     * 
     * @param offer The offer that should be prioritized.
     * @return The priority of {@code offer} based on its offer type attribute.
     */
    public static int getPriority(final TitleOffer offer) {
        // Null gets 0 and sorts first, and an offer matching nothing gets 1. The first true check
        // wins, so an AVOD offer gets 2 even if other flags are set.
        return offer == null ? 0 : offer.isAvod()
                            ? 2 : (offer.isSubscription() && !offer.isPrimeSubscription()
                                    ? 3 : (offer.isSubscription() && offer.isPrimeSubscription()
                                            ? 4 : (offer.isRental()
                                                    ? 5 : offer.isPurchase()
                                                            ? 6 : 1)));
    }
    
    /**
     * Compares two TitleOffer titles based on their offerType.
     *
     * @param to1 The first TitleOffer to compare.
     * @param to2 The second TitleOffer to compare.
     * @return A negative integer, zero, or a positive integer as the first title 
     *         offer is less than, equal to, or greater than the second title offer.
     */
    @Override
    public int compare(final TitleOffer to1, final TitleOffer to2) {
        // Ascending by priority. For example, rental (5) versus purchase (6) gives -1, so the
        // rental sorts first.
        return getPriority(to1) - getPriority(to2);
    }
}
