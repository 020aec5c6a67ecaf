package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapCustomAdData;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the VMAP element {@code CustomAdData}: ad data in a format named by its
 * {@code templateType} attribute.
 */
public class VmapCustomAdDataParser {
    /**
     * pre-condition: parser on the CustomAdData start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to a CustomAdData element.
     * @return The custom ad data.
     * @throws XmlPullParserException if the templateType attribute is missing.
     */
    @Nonnull
    public static VmapCustomAdData parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String templateType = parser.getAttributeValue(null, "templateType");
        if (templateType == null) {
            throw new XmlPullParserException("CustomAdData without a templateType");
        }
        return new VmapCustomAdData(templateType, ParserUtils.getTextNode(parser, "CustomAdData"));
    }
}
