package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapAdSource;
import com.amazon.avod.ads.parser.vmap.VmapBreakType;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This parser parses a single AdBreak from the VMAP response and maps it to the
 * {@code VmapAdBreak} object.
 */
public class VmapAdBreakParser {

    /**
     * Parses an AdBreak from a given parser. It is expected that the parser is sitting at an opening AdBreak tag
     * (or whitespace before the tag).
     *
     * @param parser Parser to use for parsing the AdBreak tag.
     * @return A VmapAdBreak object from the parsed AdBreak from the VMAP response.
     */
    @Nonnull
    public static VmapAdBreak parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");
        // Every attribute is optional. One that is left out stays null and is passed to
        // VmapAdBreak as null.
        VastOffset timeOffset = null;
        VmapBreakType breakType = null;
        VmapAdSource adSource = null;
        String breakId = null;
        VastTimeSpan repeatAfter = null;
        // Each TrackingEvents element is appended here, so several of them in one break are merged
        // in document order.
        List<VmapTracking> trackingEvents = Lists.newLinkedList();

        // Parse attributes of the AdBreak tag
        final int numTagAttributes = parser.getAttributeCount();

        for (int i = 0; i < numTagAttributes; i++) {
            final String attributeName = parser.getAttributeName(i);
            final String attributeValue = parser.getAttributeValue(i);

            if (attributeName.equals("timeOffset")) {
                timeOffset = VastOffset.parseXmlString(attributeValue);
            } else if (attributeName.equals("breakType")) {
                breakType = VmapBreakType.parseXmlString(attributeValue);
            } else if (attributeName.equals("breakId")) {
                breakId = attributeValue;
            } else if (attributeName.equals("repeatAfter")) {
                repeatAfter = VastTimeSpan.parseXmlTime(attributeValue);
            }
        }

        // Child tags other than AdSource, TrackingEvents and Extensions are not mapped. A repeated
        // AdSource replaces the earlier one.
        while (!ParserUtils.closingTagReached(parser, "AdBreak")) {
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("AdSource")) {
                adSource = VmapAdSourceParser.parse(parser);
            } else if (tagName.equals("TrackingEvents")) {
                trackingEvents.addAll(VmapTrackingEventsParser.parse(parser));
            } else if (tagName.equals("Extensions")) {
                DLog.warnf("<Extensions>: Tag encountered but is currently not supported.");
                skipSubtree(parser);
            }
        }

        return new VmapAdBreak(timeOffset, breakType, breakId, repeatAfter, adSource, trackingEvents);
    }

    private static void skipSubtree(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            final int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

}
