/*
 * Builds a VastIcon from one Icon element. Attributes are read from the current start tag, so the
 * parser must start there. Child tags are then walked until the Icon end tag, and resources,
 * IconClicks and IconViewTracking are handed to their own parsers. No count of resource children
 * is enforced: with no resource the field stays null, and with several resources the last one is
 * kept.
 */
package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastIcon;
import com.amazon.avod.ads.parser.vast.VastIconClicks;
import com.amazon.avod.ads.parser.vast.VastResource;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the Icon elements related to a VAST document into an object structure.
 *
 */
public class VastIconParser {

    /**
     * Parses the Icon element related to a VAST document into an object structure.
     * @param parser XmlPullParser instance with the current context.
     * @return       VastIcon instance containing the parsed data.
     */
    @Nonnull
    public static VastIcon parse(@Nonnull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // View tracking URIs accumulate in document order, and an empty IconViewTracking adds an
        // empty URI rather than null.
        ImmutableList.Builder<URI> iconViewTrackingUris = ImmutableList.builder();
        VastIconClicks iconClicks = null;
        VastResource vastResource = null;
        String program = null;
        // A missing width or height stays 0, while the position, time and framework fields stay
        // null.
        int width = 0;
        int height = 0;
        // Positions are kept as the raw attribute strings and are not parsed into numbers.
        String xPosition = null;
        String yPosition = null;
        VastTimeSpan duration = null;
        VastTimeSpan offsetValue = null;
        String apiFramework = null;

        final int attributeCount = parser.getAttributeCount();

        // A non-numeric width or height makes ParserUtils.parseInt throw XmlPullParserException,
        // which fails the whole Icon.
        for (int i = 0; i < attributeCount; i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);

            if (name.equals("program")) {
                program = value;
            } else if (name.equals("width")) {
                width = ParserUtils.parseInt(value);
            } else if (name.equals("height")) {
                height = ParserUtils.parseInt(value);
            } else if (name.equals("xPosition")) {
                xPosition = value;
            } else if (name.equals("yPosition")) {
                yPosition = value;
            } else if (name.equals("duration")) {
                // Both duration and offset are read with VastTimeSpan.parseXmlTime.
                duration = VastTimeSpan.parseXmlTime(value);
            } else if (name.equals("offset")) {
                offsetValue = VastTimeSpan.parseXmlTime(value);
            } else if (name.equals("apiFramework")) {
                apiFramework = value;
            } else {
                // If the VAST document contains an unrecognizable attribute it should be silently ignored.
            }
        }

        // The loop ends once nextTag lands on the Icon end tag, and an unrecognised element is
        // stepped over one tag at a time.
        while (!ParserUtils.closingTagReached(parser, "Icon")) {
            parser.nextTag();
            final String name = parser.getName();

            if (name.equals("StaticResource")) {
                vastResource = VastResourceStaticParser.parse(parser);
            } else if (name.equals("IFrameResource")) {
                vastResource = VastResourceIFrameParser.parse(parser);
            } else if (name.equals("HTMLResource")) {
                vastResource = VastResourceHTMLParser.parse(parser);
            } else if (name.equals("IconClicks")) {
                // A second IconClicks element replaces the first. VastIconClicksParser throws if
                // one IconClicks holds more than one IconClickThrough.
                iconClicks = VastIconClicksParser.parse(parser);
            } else if (name.equals("IconViewTracking")) {
                iconViewTrackingUris.add(ParserUtils.parseUri(parser, name));
            } else {
                // Unrecognized tags are ignored.
            }
        }

        // VastIcon takes offsetValue before duration, the reverse of the order in which the
        // attributes are checked above, so keep these two arguments in this order when editing the
        // call.
        final VastIcon icon = new VastIcon(program, width, height, xPosition, yPosition,
                offsetValue, duration, apiFramework, vastResource, iconClicks,
                iconViewTrackingUris.build());
        return icon;
    }
}
