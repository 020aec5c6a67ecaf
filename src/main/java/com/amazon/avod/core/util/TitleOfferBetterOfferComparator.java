/*
 * Ranks two offers with three comparators chained in list order: ad treatment decides first,
 * format type breaks its ties, and offer type breaks any tie left. The offer with the higher
 * priority in the first comparator that differs compares greater.
 */
package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;

/**
 * Determines which of two provided {@link TitleOffer} titles is "better."
 */
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the comparator is serializable or not", 
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class TitleOfferBetterOfferComparator implements Comparator<TitleOffer> {
    // Note: order of the following list DOES MATTER!!
    private static final Ordering<TitleOffer> DELEGATE_COMPARATOR = Ordering.compound(
            ImmutableList.of(
                new TitleOfferAdTreatmentComparator(),
                new TitleOfferFormatTypeComparator(),
                new TitleOfferOfferTypeComparator()
            )
    );

    @Override
    public int compare(final TitleOffer titleOffer1, final TitleOffer titleOffer2) {
        // Delegates to the shared static ordering. In each delegate, a null offer compares lower
        // than a non-null one.
        return DELEGATE_COMPARATOR.compare(titleOffer1, titleOffer2);
    }
}
