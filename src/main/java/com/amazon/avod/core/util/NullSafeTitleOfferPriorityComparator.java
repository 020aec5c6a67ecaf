package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;
import com.google.common.collect.Ordering;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base comparator for comparing two {@link TitleOffer} titles by a priority value computed by the subclass.
 * This class handles the null handling logic; null offers are ordered first.
 */
public abstract class NullSafeTitleOfferPriorityComparator implements Comparator<TitleOffer> {
    /**
     * Null offers sort before every non-null offer and two nulls tie, so getPriority is only ever
     * called with a non-null offer.
     */
    private final Ordering<TitleOffer> mInnerOrdering = Ordering.from(new InnerNonNullComparator()).nullsFirst();

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(@Nullable final TitleOffer offer1, @Nullable final TitleOffer offer2) {
        return mInnerOrdering.compare(offer1, offer2);
    }

    /**
     * @param titleOffer Non-null offer to compute the priority for.
     * @return A sorting priority for the given {@link TitleOffer}.
     */
    protected abstract int getPriority(@Nonnull final TitleOffer titleOffer);

    private class InnerNonNullComparator implements Comparator<TitleOffer> {
        @Override
        public int compare(@Nonnull final TitleOffer offer1, @Nonnull final TitleOffer offer2) {
            // Lower priority values sort first. For example, priorities 0 and 1 give -1, so offer1
            // comes earlier.
            return getPriority(offer1) - getPriority(offer2);
        }
    }
}
