package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastResourceHTML;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST element {@code HTMLResource}: HTML text, with an optional {@code xmlEncoded}
 * attribute.
 */
public class VastResourceHTMLParser {
    /**
     * pre-condition: parser on the HTMLResource start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to an HTMLResource element.
     * @return The HTML resource.
     */
    @Nonnull
    public static VastResourceHTML parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String xmlEncoded = parser.getAttributeValue(null, "xmlEncoded");
        final boolean isXmlEncoded = xmlEncoded != null && ParserUtils.parseBoolean(xmlEncoded);
        return new VastResourceHTML(isXmlEncoded, ParserUtils.getTextNode(parser, "HTMLResource"));
    }
}
