package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastCompanionClickTracking;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the CompanionClickTracking elements related to a VAST document into an object structure.
 *
 */
public class VastCompanionClickTrackingParser {

    /**
     * Parses a companion click tracking URI contained in the CompanionClickTracking element.
     * @param parser XmlPullParser instance with the current context.
     * @return       Tracking URI provided in the companion tag.
     */
    @Nonnull
    public static VastCompanionClickTracking parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse companion click tracking attributes
        int id = 0;

        final int count = parser.getAttributeCount();

        for (int i = 0; i < count; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("id")) {
                id = ParserUtils.parseInt(value);
            }
        }

        // Attributes must be read before this call: parseUri moves the parser past the start tag,
        // after which the attribute calls no longer describe this element. An empty element gives
        // an empty URI, not null.
        final URI uri = ParserUtils.parseUri(parser, "CompanionClickTracking");
        final VastCompanionClickTracking vastCompanionClickTracking =
                new VastCompanionClickTracking(id, uri);

        return vastCompanionClickTracking;
    }

}
