/*
 * Ranks offers by video format so that a higher-quality format compares greater; the base class
 * orders null offers first.
 */
package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link NullSafeTitleOfferPriorityComparator} that prioritizes TitleOffers with the highest video
 * quality possible.
 */
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the " +
        "comparator is serializable or not",
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public class TitleOfferFormatTypeComparator extends NullSafeTitleOfferPriorityComparator {
    @Override
    protected int getPriority(@Nonnull final TitleOffer titleOffer) {
        // The first flag that matches wins: SD gets 2, HD 3, UHD 4, UHD_HDR 5, and any other offer
        // 1. For example, HD against SD gives 3 - 2 = 1.
        return titleOffer.isSD() ? 2 : titleOffer.isHD() ? 3 : titleOffer.isUHD() ? 4 : titleOffer.isUHD_HDR() ? 5 : 1;
    }
}
