package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastWrapperCreative;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a Creative element belonging to a VAST WrapperAd. It is used to parse any of the three sub
 * elements that a Creative is allowed to contain: Linear, NonLinearAds, or CompanionAds elements.
 * However, the DTD indicates that a Creative may only have one of these three elements - having
 * multiple is considered a VAST schema-validation error.
 * 
 * This parser does not perform any validation of the data it is returning.
 */
public class VastWrapperCreativeParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "Creative".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "Creative".
     * 
     * @param parser An XmlPullParser that is pointing towards a Creative element.
     * @return An VastWrapperCreative object which was created from the parser input.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static VastWrapperCreative parse(@Nonnull final XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        String id = null;
        String adId = null;
        String sequence = null;

        // Attributes are read while still on the Creative start tag, before the loop advances the
        // parser.
        final int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);
            if (attrName.equals("id")) {
                id = attrValue;
            } else if (attrName.equals("sequence")) {
                // sequence is kept as the raw string and is not parsed as a number.
                sequence = attrValue;
            } else if (attrName.equals("AdID")) {
                adId = attrValue;
            }
        }

        // Holds whichever Linear, CompanionAds or NonLinearAds element appeared last, or null when
        // none did. Its runtime type depends on which element it was, so callers cannot assume one
        // type.
        Object creativeContent = null;

        while (!ParserUtils.closingTagReached(parser, "Creative")) {
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("Linear")) {
                creativeContent = VastWrapperLinearParser.parse(parser);
            } else if (tagName.equals("CompanionAds")) {
                creativeContent = VastCompanionAdsParser.parse(parser);
            } else if (tagName.equals("NonLinearAds")) {
                creativeContent = VastWrapperNonLinearAdsParser.parse(parser);
            }
        }

        return new VastWrapperCreative(id, sequence, adId, creativeContent);
    }
}
