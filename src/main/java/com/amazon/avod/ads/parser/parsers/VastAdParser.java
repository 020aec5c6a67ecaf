package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastAdData;
import com.amazon.avod.ads.parser.vast.VastException;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Ad elements related to a VAST document into an object strucuture.
 *
 */
public class VastAdParser {

    /**
     * Parses the Ad element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastAd instance containing the parsed data.
     */
    @Nonnull
    public static VastAd parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse VAST Ad attributes
        String id = null;
        // Defaults to 0 when the attribute is absent; a non-numeric value fails the whole Ad
        // rather than being skipped.
        int sequence = 0;

        final int count = parser.getAttributeCount();

        for (int i = 0; i < count; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("id")) {
                id = value;
            } else if (name.equals("sequence")) {
                sequence = ParserUtils.parseInt(value);
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // Parse VAST Ad child elements
        VastAdData vastAdData = null;
        int childCount = 0;

        // Expects the parser on the Ad start tag, which is where the attributes above were read.
        // nextTag throws on non-whitespace text, so stray text directly inside Ad fails the parse.
        while (!ParserUtils.closingTagReached(parser, "Ad")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("Wrapper")) {
                vastAdData = VastWrapperParser.parse(parser);
                childCount++;
            } else if (name.equals("InLine")) {
                vastAdData = VastInlineParser.parse(parser);
                childCount++;
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // Exactly one Wrapper or InLine is accepted; none, two, or one of each all throw, so the
        // VastAd never holds null data.
        if (childCount != 1) {
            throw new VastException(VastError.AD_MULTIPLE_CHILD_TAGS);
        }

        final VastAd vastAd = new VastAd(id, sequence, vastAdData);
        return vastAd;
    }
}
