package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.amazon.avod.ads.parser.vast.VastCompanionAds.AdsRequired;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the CompanionAds elements related to a VAST document into an object strucuture.
 *
 */
public class VastCompanionAdsParser {

    /**
     * Parses the CompanionAds element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastCompanionAds instance containing the parsed data.
     */
    @Nonnull
    public static VastCompanionAds parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse companion ads child elements
        final ImmutableList.Builder<VastCompanion> companionsBuilder = ImmutableList.builder();

        // Parse companion ads attributes
        AdsRequired adsRequired = null;

        final int count = parser.getAttributeCount();

        for (int i = 0; i < count; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("required")) {
                adsRequired = ParserUtils.enumValueOf(AdsRequired.class, value);
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }


        // Companions are kept in document order; with no Companion children the list is empty
        // rather than null.
        while (!ParserUtils.closingTagReached(parser, "CompanionAds")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("Companion")) {
                companionsBuilder.add(VastCompanionParser.parse(parser));
            } else {
                // Unrecognized tags are ignored.
            }
        }

        final VastCompanionAds vastCompanionAds = new VastCompanionAds(adsRequired, companionsBuilder.build());
        return vastCompanionAds;
    }
}
