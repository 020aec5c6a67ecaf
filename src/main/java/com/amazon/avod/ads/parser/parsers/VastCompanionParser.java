/*
 * Builds a VastCompanion from one Companion element. The parser must start on the Companion start
 * tag, because the attributes are read from the current event before anything moves it. The method
 * then walks child tags until the Companion end tag and hands each known child to its own parser
 * or to a ParserUtils helper. Resource, parameter, text, click and tracking values are collected
 * into locals and passed to the VastCompanion constructor in one call at the end.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastAdParameters;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionClickTracking;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Companion elements related to a VAST document into an object structure.
 *
 */
public class VastCompanionParser {

    /**
     * Parses the Companion element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastCompanion instance containing the parsed data.
     */
    @Nonnull
    public static VastCompanion parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Parse companion attributes
        String id = null;
        // A missing width or height stays 0, while the optional sizes below stay null, so a
        // missing attribute can be told apart from an explicit 0.
        int width = 0;
        int height = 0;
        Integer assetWidth = null;
        Integer assetHeight = null;
        Integer expandedWidth = null;
        Integer expandedHeight = null;
        String apiFramework = null;
        String adSlotId = null;

        final int attributesCount = parser.getAttributeCount();

        // A non-numeric size such as width="abc" makes ParserUtils.parseInt throw
        // XmlPullParserException, which aborts the whole Companion.
        for (int i = 0; i < attributesCount; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("id")) {
                id = value;
            } else if (name.equals("width")) {
                width = ParserUtils.parseInt(value);
            } else if (name.equals("height")) {
                height = ParserUtils.parseInt(value);
            } else if (name.equals("assetWidth")) {
                assetWidth = ParserUtils.parseInt(value);
            } else if (name.equals("assetHeight")) {
                assetHeight = ParserUtils.parseInt(value);
            } else if (name.equals("expandedWidth")) {
                expandedWidth = ParserUtils.parseInt(value);
            } else if (name.equals("expandedHeight")) {
                expandedHeight = ParserUtils.parseInt(value);
            } else if (name.equals("apiFramework")) {
                apiFramework = value;
            } else if (name.equals("adSlotID")) {
                // The attribute name is matched case-sensitively as adSlotID, so adSlotId falls
                // into the ignored branch.
                adSlotId = value;
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // Parse companion child elements
        VastResource vastResource = null;
        VastAdParameters vastAdParameters = null;
        String altText = null;
        URI companionClickThrough = null;
        List<VastTracking> vastTrackings = null;
        // Click trackings accumulate in document order, whereas each single-valued child below
        // keeps only its last occurrence.
        ImmutableList.Builder<VastCompanionClickTracking> companionClickTrackingsBuilder =
                ImmutableList.builder();
        // Counts static, iframe and HTML resource children so the check after the loop can require
        // exactly one.
        int creativeCount = 0;

        // Each pass calls nextTag to move to the next tag, and the loop stops once that tag is the
        // Companion end tag. An unrecognised element is stepped over as its start tag and then its
        // end tag come up in turn.
        while (!ParserUtils.closingTagReached(parser, "Companion")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("StaticResource")) {
                vastResource = VastResourceStaticParser.parse(parser);
                creativeCount++;
            } else if (name.equals("IFrameResource")) {
                vastResource = VastResourceIFrameParser.parse(parser);
                creativeCount++;
            } else if (name.equals("HTMLResource")) {
                vastResource = VastResourceHTMLParser.parse(parser);
                creativeCount++;
            } else if (name.equals("AdParameters")) {
                vastAdParameters = VastAdParametersParser.parse(parser);
            } else if (name.equals("AltText")) {
                // An AltText element with no text leaves altText null.
                altText = ParserUtils.getTextNode(parser, "AltText");
            } else if (name.equals("CompanionClickThrough")) {
                // An empty CompanionClickThrough yields an empty URI rather than null, through
                // ParserUtils.parseUri.
                companionClickThrough = ParserUtils.parseUri(parser, name);
            } else if (name.equals("CompanionClickTracking")) {
                companionClickTrackingsBuilder.add(
                        VastCompanionClickTrackingParser.parse(parser));
            } else if (name.equals("TrackingEvents")) {
                vastTrackings = VastTrackingEventsParser.parse(parser);
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // Both zero and several resources fail here. For example, a StaticResource followed by an
        // HTMLResource gives creativeCount 2 and throws, even though vastResource already holds
        // the later one.
        if (creativeCount != 1) {
            throw new VastException(VastError.COMPANION_MULTIPLE_CHILD_TAGS);
        }

        // vastTrackings is passed as null when no TrackingEvents child was seen, while the click
        // tracking list is passed empty in that case.
        final VastCompanion vastCompanion = new VastCompanion(id, width, height,
                assetWidth, assetHeight, expandedWidth, expandedHeight,
                apiFramework, adSlotId, vastResource, vastTrackings,
                companionClickThrough, companionClickTrackingsBuilder.build(),
                altText, vastAdParameters);
        return vastCompanion;
    }

}
