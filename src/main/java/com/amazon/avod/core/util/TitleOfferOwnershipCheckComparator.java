package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link NullSafeTitleOfferPriorityComparator} for comparing TitleOffers titles with lower priority
 * given to offers the customer already owns.
 */
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the comparator is serializable or not", 
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class TitleOfferOwnershipCheckComparator  extends NullSafeTitleOfferPriorityComparator {
    @Override
    protected int getPriority(@Nonnull final TitleOffer titleOffer) {
        // Offers not yet owned get 0 and sort before owned ones (1). Nulls still sort ahead of
        // both via the base class.
        return !titleOffer.isOwned() ? 0 : 1;
    }
}
