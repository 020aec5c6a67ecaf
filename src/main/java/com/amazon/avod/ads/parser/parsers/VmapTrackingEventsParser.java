package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the TrackingEvents element, a list of Tracking elements.
 */
public class VmapTrackingEventsParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG and parser.getName() == "TrackingEvents".
     *
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG and parser.getName() == "TrackingEvents".
     *
     * @param parser An XmlPullParser pointing to a TrackingEvents element.
     * @return The Tracking children in document order; empty, never null, when there are none.
     */
    @Nonnull
    public static List<VmapTracking> parse(@Nonnull final XmlPullParser parser) throws XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        final ImmutableList.Builder<VmapTracking> builder = ImmutableList.builder();
        while (!ParserUtils.closingTagReached(parser, "TrackingEvents")) {
            parser.nextTag();
            if (parser.getEventType() == XmlPullParser.START_TAG && "Tracking".equals(parser.getName())) {
                builder.add(VmapTrackingParser.parse(parser));
            }
        }
        return builder.build();
    }
}
