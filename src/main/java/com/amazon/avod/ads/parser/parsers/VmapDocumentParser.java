package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.ads.parser.vmap.VmapExtension;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser parses the VMAP response and maps it to the {@code VmapDocument} object.
 */
public class VmapDocumentParser {

    /**
     * Parses a VMAP document from a given parser. It is expected that the parser is at the start of the document
     * (beginning of file).
     *
     * @param parser Parser to use for parsing the VMAP document.
     * @return A VmapDocument representation of the XML document.
     */
    @Nonnull
    public static VmapDocument parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        String version = null;
        // Stays null when no Extensions element appears. A second Extensions element replaces the
        // first.
        List<VmapExtension> vmapExtensions = null;
        // Ad breaks keep their document order. The builder rejects null entries.
        final ImmutableList.Builder<VmapAdBreak> adBreaksBuilder = ImmutableList.builder();

        // Attributes are read on the VMAP start tag. getAttributeCount returns -1 when the parser
        // is not on a start tag, so no attributes are read then.
        final int numDocumentTagAttributes = parser.getAttributeCount();

        for (int i = 0; i < numDocumentTagAttributes; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals("version")) {
                // Surrounding whitespace is trimmed. Version stays null if the attribute is
                // absent.
                version = attributeValue.trim();
            }
        }

        // Child tags other than AdBreak and Extensions are not mapped.
        while (!ParserUtils.closingTagReached(parser, "VMAP")) {
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("AdBreak")) {
                adBreaksBuilder.add(VmapAdBreakParser.parse(parser));
            } else if (tagName.equals("Extensions")) {
                vmapExtensions = VmapExtensionsParser.parse(parser);
            }

        }

        return new VmapDocument(version, adBreaksBuilder.build(), vmapExtensions);
    }
}
