package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser parses VMAP Tracking from the response and maps it to the
 * {@code VmapTracking} object.
 */
public class VmapTrackingParser {

    /**
     * Parses a Tracking from a given parser. It is expected that the parser is sitting at an opening <Tracking> tag
     * (or whitespace before the tag).
     *
     * @param parser Parser to use for parsing the Tracking tag.
     * @return A VmapTracking object with pertinent information parsed from the XML document.
     */
    @Nonnull
    public static VmapTracking parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Stays null when the event attribute is absent.
        VmapTrackingEventType event = null;

        // Attributes are read while the parser is on the Tracking start tag, before its body is
        // parsed.
        final int numTagAttributes = parser.getAttributeCount();

        for (int i = 0; i < numTagAttributes; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals("event")) {
                event = ParserUtils.enumValueOf(VmapTrackingEventType.class, attributeValue);
            }
        }

        // The event may be null. The URI is parsed from the body of the Tracking element.
        return new VmapTracking(event, ParserUtils.parseUri(parser, "Tracking"));
    }
}
