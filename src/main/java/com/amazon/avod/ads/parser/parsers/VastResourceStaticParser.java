package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResourceStatic;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST element {@code StaticResource}: a URI with the creative's MIME type as
 * {@code creativeType} attribute.
 */
public class VastResourceStaticParser {
    /**
     * pre-condition: parser on the StaticResource start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a StaticResource element.
     * @return The static resource.
     */
    @Nonnull
    public static VastResourceStatic parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String creativeType = parser.getAttributeValue(null, "creativeType");
        return new VastResourceStatic(creativeType, ParserUtils.parseUri(parser, "StaticResource"));
    }
}
