/*
 * Chooses which ASIN and ad treatment an item should use for download and playback. It prefers
 * values from the item's title offers and falls back to the item's own ASIN, and it also checks
 * strings against the ASIN format.
 */
package com.amazon.avod.core;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the streaming and content download asins and ad treatments to use for an item.
 */
public class AsinResolver {
    /**
     * Ten characters in one of two shapes: nine digits followed by a digit or X, or an uppercase
     * letter followed by nine uppercase letters or digits.
     */
    private static final Pattern ASIN_REGEX = Pattern.compile("([0-9][0-9]{8}[0-9X]|[A-Z][A-Z0-9]{9})");

    public static boolean isAsin(@Nullable final String asin) {
        if (asin == null) {
            return false;
        }

        // matches() needs the whole string to fit, so "B012345678" passes while lowercase letters
        // or an eleventh character fail.
        final Matcher m = ASIN_REGEX.matcher(asin);

        return m.matches() && m.groupCount() == 1;
    }

    @Nullable
    public Optional<String> getDownloadAdTreatmentToUse(final Item item) {
        /* default implementation won't support determining advertisement treatment, as there is not enough information.
           Extensions of AsinResolver should override this.
           */
        return Optional.absent();
    }

    @Nullable
    public String getDownloadAsinToUse(final Item item) {
        final String asin = item.getTitleOffers().getContentDownloadASIN();
        // A null or empty download ASIN from the offers falls back to the item's own ASIN.
        if (Strings.isNullOrEmpty(asin)) {
            final String itemAsin = item.getAsin();
            DLog.devf("No content download asin available, using item's asin: %s", itemAsin);
            return itemAsin;
        }

        return asin;
    }

    @Nonnull
    public Optional<String> getPlaybackAdTreatmentToUse(@Nonnull final Item item) {
        final ContentType type = item.getContentType();

        // Only movies and episodes can carry an ad treatment here; other content types return
        // absent.
        if (!ContentType.isMovie(type) && !ContentType.isEpisode(type)) {
            return Optional.absent();
        }

        final TitleOffers titleOffers = item.getTitleOffers();

        // The download offer wins when present, and the streaming offer is used only when there is
        // no download offer.
        Optional<TitleOffer> offer = titleOffers.getDownloadOffer().or(titleOffers.getStreamingOffer());

        if (offer.isPresent()) {
            return offer.get().getAdTreatment();
        }

        return Optional.absent();
    }

    @Nullable
    public String getPlaybackAsinToUse(@Nonnull final Item item) {
        final String asin = item.getTitleOffers().getContentPlaybackASIN();
        if (Strings.isNullOrEmpty(asin)) {
            final String itemAsin = item.getAsin();
            DLog.devf("No content streaming asin available, using item's asin: %s", itemAsin);
            return itemAsin;
        }

        return asin;
    }
}
