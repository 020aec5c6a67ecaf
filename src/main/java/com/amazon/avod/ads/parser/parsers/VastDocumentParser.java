package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST document into an object strucuture.
 *
 */
public class VastDocumentParser {

    /**
     * Parses the root element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastDocument instance containing the parsed data.
     */
    @Nonnull
    public static VastDocument parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse version from VAST document
        String version = null;
        // Parse ads element
        ImmutableList.Builder<VastAd> vastAdsBuilder = ImmutableList.builder();

        // The parser must be on the VAST start tag so these attributes belong to the root element.
        final int count = parser.getAttributeCount();

        for (int i = 0; i < count; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            // Kept as the raw string, null if absent; no version value is rejected here.
            if (name.equals("version")) {
                version = value;
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // An error in any Ad propagates and fails the whole document, so no partial list is
        // returned. Without Ad children the list is empty.
        while (!ParserUtils.closingTagReached(parser, "VAST")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("Ad")) {
                vastAdsBuilder.add(VastAdParser.parse(parser));
            } else {
                // Unrecognized tags are ignored.
            }
        }

        final VastDocument vastDocument = new VastDocument(version, vastAdsBuilder.build());
        return vastDocument;
    }
}
