package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastTrackingEventsParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "TrackingEvents".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "TrackingEvents".
     * 
     * @param parser An XmlPullParser object pointing to a TrackingEvents element.
     * @return A List<VastTracking> which represents all tracking events.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if parser is null.
     */
    @Nonnull
    public static List<VastTracking> parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // An empty TrackingEvents yields an empty list, never null.
        final ImmutableList.Builder<VastTracking> builder = ImmutableList.builder();

        while (!ParserUtils.closingTagReached(parser, "TrackingEvents")) {
            parser.nextTag();
            final String tagName = parser.getName();
            // Only Tracking children are collected, in document order; other tags are stepped over
            // by nextTag().
            if (tagName.equals("Tracking")) {
                builder.add(VastTrackingParser.parse(parser));
            }
        }

        return builder.build();
    }
}
