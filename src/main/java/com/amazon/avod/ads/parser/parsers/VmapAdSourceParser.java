package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapAdSource;
import com.amazon.avod.ads.parser.vmap.VmapAdTagURI;
import com.amazon.avod.ads.parser.vmap.VmapCustomAdData;
import com.amazon.avod.ads.parser.vmap.VmapException;
import com.amazon.avod.ads.parser.vmap.VmapVastAdData;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser parses an AdSource from the VMAP response and maps it to the
 * {@code VmapAdSource} object.
 */
public class VmapAdSourceParser {

    /**
     * Parses an AdSource from a given parser. It is expected that the parser is sitting at an opening AdSource tag
     * (or whitespace before the tag).
     *
     * @param parser Parser to use for parsing the AdSource tag.
     * @return A VmapAdSource object from the parsed AdSource from the VMAP response.
     */
    @Nonnull
    public static VmapAdSource parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        String id = null;
        // Both flags default to false when their attribute is absent.
        boolean allowMultipleAds = false;
        boolean followRedirects = false;
        VmapVastAdData vastAdData = null;
        VmapCustomAdData customAdData = null;
        VmapAdTagURI adTagURI = null;
        // Counts every VASTAdData, CustomAdData and AdTagURI child, repeats included, for the
        // exactly-one rule below.
        int numChildTagsFound = 0;

        // Parse attributes of the AdSource tag
        final int numTagAttributes = parser.getAttributeCount();

        for (int i = 0; i < numTagAttributes; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals("id")) {
                id = attributeValue;
            } else if (attributeName.equals("allowMultipleAds")) {
                allowMultipleAds = ParserUtils.parseBoolean(attributeValue);
            } else if (attributeName.equals("followRedirects")) {
                followRedirects = ParserUtils.parseBoolean(attributeValue);
            }
        }

        // Other child tags are ignored and do not count toward the total.
        while (!ParserUtils.closingTagReached(parser, "AdSource")) {
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("VASTAdData")) {
                vastAdData = VmapVastAdDataParser.parse(parser);
                numChildTagsFound++;
            } else if (tagName.equals("CustomAdData")) {
                customAdData = VmapCustomAdDataParser.parse(parser);
                numChildTagsFound++;
            } else if (tagName.equals("AdTagURI")) {
                adTagURI = VmapAdTagURIParser.parse(parser);
                numChildTagsFound++;
            }
        }

        // Exactly one child tag is required
        if (numChildTagsFound != 1) {
            throw new VmapException(VmapError.ADSOURCE_MULTIPLE_CHILD_TAGS);
        }

        return new VmapAdSource(id, allowMultipleAds, followRedirects, vastAdData, adTagURI, customAdData);
    }

}
