package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastInlineCreativeData;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the InlineCreative elements related to a VAST document into an object structure.
 *
 */
public class VastInlineCreativeParser {

    /**
     * Parses the Creative element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastInlineCreative instance containing the parsed data.
     */
    @Nonnull
    public static VastInlineCreative parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse creative attributes
        String id = null;
        // sequence defaults to 0 when absent; a non-numeric value fails the parse.
        int sequence = 0;
        String adId = null;

        final int attributeCount = parser.getAttributeCount();

        for (int i = 0; i < attributeCount; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("id")) {
                id = value;
            } else if (name.equals("sequence")) {
                sequence = ParserUtils.parseInt(value);
            } else if (name.equals("AdID")) {
                // Attribute names match case-sensitively, so only AdID is read here.
                adId = value;
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // Parse creative child elements
        VastInlineCreativeData inlineCreativeData = null;
        int creativeCount = 0;

        // Whichever child parser ran supplies the creative's data; all three results are
        // assignable to VastInlineCreativeData.
        while (!ParserUtils.closingTagReached(parser, "Creative")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("Linear")) {
                inlineCreativeData = VastInlineLinearParser.parse(parser);
                creativeCount++;
            } else if (name.equals("NonLinearAds")) {
                inlineCreativeData = VastInlineNonLinearAdsParser.parse(parser);
                creativeCount++;
            } else if (name.equals("CompanionAds")) {
                inlineCreativeData = VastCompanionAdsParser.parse(parser);
                creativeCount++;
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // Exactly one Linear, NonLinearAds or CompanionAds child is required; none or several
        // fail, so inlineCreativeData is never null in the result.
        if (creativeCount != 1) {
            throw new VastException(VastError.CREATIVE_EXCESS_CHILD_TAGS);
        }

        final VastInlineCreative vastInlineCreative =
                new VastInlineCreative(id, sequence, adId, inlineCreativeData);
        return vastInlineCreative;
    }
}
