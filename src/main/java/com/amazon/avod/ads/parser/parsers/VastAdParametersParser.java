package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VAST element {@code AdParameters}: data for the creative, with an optional
 * {@code xmlEncoded} attribute.
 */
public class VastAdParametersParser {
    /**
     * pre-condition: parser on the AdParameters start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to an AdParameters element.
     * @return The ad parameters.
     */
    @Nonnull
    public static VastAdParameters parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String xmlEncoded = parser.getAttributeValue(null, "xmlEncoded");
        final boolean isXmlEncoded = xmlEncoded != null && ParserUtils.parseBoolean(xmlEncoded);
        return new VastAdParameters(isXmlEncoded, ParserUtils.getTextNode(parser, "AdParameters"));
    }
}
