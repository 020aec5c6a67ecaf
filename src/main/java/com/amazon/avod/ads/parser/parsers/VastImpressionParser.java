package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastImpression;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST element {@code Impression}.
 */
public class VastImpressionParser {
    /**
     * pre-condition: parser on the Impression start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to an Impression element.
     * @return The impression with its optional id and the URI of its text.
     */
    @Nonnull
    public static VastImpression parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // The attribute is read before parseUri moves the parser off the start tag.
        final String id = parser.getAttributeValue(null, "id");
        return new VastImpression(id, ParserUtils.parseUri(parser, "Impression"));
    }
}
