package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapExtension;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a VMAP {@code Extension} element into its type and text.
 */
public class VmapExtensionParser {
    /**
     * pre-condition: parser on the Extension start tag; post-condition: parser on its end tag.
     *
     * @param parser An XmlPullParser pointing to an Extension element.
     * @return The extension.
     */
    @Nonnull
    public static VmapExtension parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final String type = parser.getAttributeValue(null, "type");
        return new VmapExtension(type, ParserUtils.getTextNode(parser, "Extension"));
    }
}
