package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapAdTagURI;
import com.amazon.avod.ads.parser.vmap.VmapAdTagURITemplateType;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser parses VMAP AdTagURI from the response and maps it to the
 * {@code VmapAdTagURI} object.
 */
public class VmapAdTagURIParser {

    /**
     * Parses an AdTagURI from a given parser. It is expected that the parser is sitting at an opening AdTagURI tag
     * (or whitespace before the tag).
     *
     * @param parser Parser to use for parsing the AdTagURI tag.
     * @return A VmapAdTagURI object with pertinent information parsed from the XML document.
     */
    @Nonnull
    public static VmapAdTagURI parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Stays null when the templateType attribute is absent.
        VmapAdTagURITemplateType templateType = null;

        // Attributes are read while the parser is still on the AdTagURI start tag, before the
        // element body is parsed.
        final int numTagAttributes = parser.getAttributeCount();

        for (int i = 0; i < numTagAttributes; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals("templateType")) {
                templateType = ParserUtils.enumValueOf(VmapAdTagURITemplateType.class, attributeValue);
            }

        }
        // templateType may be null here. The URI comes from the body of the AdTagURI element.
        return new VmapAdTagURI(templateType, ParserUtils.parseUri(parser, "AdTagURI"));
    }
}
