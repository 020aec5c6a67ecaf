package com.amazon.avod.core.util;

import com.amazon.avod.core.TitleOffer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link NullSafeTitleOfferPriorityComparator} that orders TitleOffers by offer tier for
 * playback/download, from the lowest priority value to the highest:
 * 1. AVOD
 * 2. FVOD
 * 3. Rental
 * 4. Third-party subscription (streaming only)
 * 5. Prime subscription
 * 6. Purchase
 */
@SuppressFBWarnings(justification = "We currently don't need to serialize TitleOffer, so we don't care whether the comparator is serializable or not", 
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
public abstract class TitleOfferOfferTypeComparatorForPlayback extends NullSafeTitleOfferPriorityComparator {
    /**
     * Passed as-is for download and negated for streaming, so true always means download.
     */
    private static final boolean IS_DOWNLOAD = true;
    private final boolean mIsDownload;

    /**
     * Only subclasses choose the mode, which stays fixed for the comparator's lifetime.
     */
    protected TitleOfferOfferTypeComparatorForPlayback(final boolean isDownload) {
        mIsDownload = isDownload;
    }

    @Override
    protected int getPriority(@Nonnull final TitleOffer titleOffer)  {
        // The first true check wins. Unmatched offers get 1 and sort before AVOD (2). A
        // third-party subscription only earns 5 when streaming; for downloads it falls through to
        // the Prime, purchase or default checks.
        return titleOffer.isAvod() 
                    ? 2 : (titleOffer.isFvod() 
                            ? 3 : (titleOffer.isRental() 
                                    ? 4 : (!mIsDownload && titleOffer.isThirdPartySubscription()
                                            ? 5 : (titleOffer.isPrimeSubscription()
                                                    ? 6 : (titleOffer.isPurchase()
                                                            ? 7
                                                             : 1)))));
    }
    
    /**
     * Concrete TitleOfferOfferTypeComparatorForPlayback subtype implementation that
     * performs download-specific sorting on a list of TitleOffer.
     */
    public static class TitleOfferOfferTypeComparatorForDownloadPlayback extends
            TitleOfferOfferTypeComparatorForPlayback {
        /**
         * Default constructor
         */
        public TitleOfferOfferTypeComparatorForDownloadPlayback() {
            super(IS_DOWNLOAD);
        }
    }

    /**
     * Concrete TitleOfferOfferTypeComparatorForPlayback subtype implementation that
     * performs streaming-specific sorting on a list of TitleOffer.
     */
    public static class TitleOfferOfferTypeComparatorForStreamingPlayback extends TitleOfferOfferTypeComparatorForPlayback {

        /**
         * Default constructor
         */
        public TitleOfferOfferTypeComparatorForStreamingPlayback () {
            super(!IS_DOWNLOAD);
        }
    }
}
