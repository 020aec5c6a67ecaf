package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastTrackingParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "Tracking".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "Tracking".
     * 
     * @param parser An XmlPullParser object pointing towards a Tracking element.
     * @return A VastTracking object created from the parser.
     * @throws XmlPullParserException Thrown if the parser encounters an error.
     * @throws IOException Thrown if the parser encounters an error.
     * @throws NullPointerException Thrown if the parser is null.
     */
    @Nonnull
    public static VastTracking parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        Preconditions.checkNotNull(parser, "parser");

        // Both stay null when their attribute is absent.
        VastTrackingEventType event = null;
        VastOffset offset = null;

        // Read before parseUri, which moves the parser off the start tag where attributes are
        // available.
        final int numAttrs = parser.getAttributeCount();
        for (int i = 0; i < numAttrs; ++i) {
            final String attrName = parser.getAttributeName(i);
            final String attrValue = parser.getAttributeValue(i);

            if (attrName.equals("event")) {
                event = ParserUtils.enumValueOf(VastTrackingEventType.class, attrValue);
            } else if (attrName.equals("offset")) {
                offset = VastOffset.parseXmlString(attrValue);
            }
        }

        // The element's text content is read as the tracking URI.
        final URI uri = ParserUtils.parseUri(parser, "Tracking");

        return new VastTracking(event, offset, uri);
    }
}
