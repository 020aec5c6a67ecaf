package com.amazon.avod.ads.parser.parsers;

import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a NonLinearAds element of an InLine Ad defined in the VAST specification. Does not
 * enforce an upper bound on the number of NonLinearAds that can be present. However, a valid VAST
 * element should have at most 1.
 */
public class VastInlineNonLinearAdsParser {
    /**
     * pre-condition: parser.getEventType() == XmlPullParser.START_TAG, and parser.getName() ==
     * "NonLinearAds".
     * 
     * post-condition: parser.getEventType() == XmlPullParser.END_TAG, and parser.getName() ==
     * "NonLinearAds".
     * 
     * @param parser An XmlPullParser that is pointing towards a NonLinearAds element.
     * @return A VastInlineNonLinearAds object which was created from the parser input.
     * @throws XmlPullParserException if the parser encounters an error.
     * @throws IOException if the parser encounters an error.
     * @throws NullPointerException if parser is null.
     * @throws VastException if > 1 TrackingEvents elements are encountered.
     */
    @Nonnull
    public static VastInlineNonLinearAds parse(@Nonnull final XmlPullParser parser) throws
            XmlPullParserException, IOException {
        // Fails with a NullPointerException before the parser is touched.
        Preconditions.checkNotNull(parser, "parser");

        // Stays null when no TrackingEvents child appears; if several appear, the last one parsed
        // is kept.
        List<VastTracking> trackingEvents = null;
        final ImmutableList.Builder<VastInlineNonLinear> nonLinearsBuilder = ImmutableList.builder();

        // Counted rather than rejected inside the loop, so every child is parsed before the excess
        // is reported.
        int numTrackingEvents = 0;
        // For an empty <NonLinearAds/>, nextTag() lands straight on its end tag, no branch
        // matches, and the result holds no non-linears.
        while (!ParserUtils.closingTagReached(parser, "NonLinearAds")) {
            // nextTag() throws on non-whitespace text, so unrecognised children must contain only
            // elements.
            parser.nextTag();
            final String tagName = parser.getName();

            if (tagName.equals("NonLinear")) {
                nonLinearsBuilder.add(VastInlineNonLinearParser.parse(parser));
            } else if (tagName.equals("TrackingEvents")) {
                trackingEvents = VastTrackingEventsParser.parse(parser);
                ++numTrackingEvents;
            }
        }
        if (numTrackingEvents > 1) {
            throw new VastException(VastError.NONLINEAR_ADS_EXCESS_TRACKING_EVENTS);
        }
        return new VastInlineNonLinearAds(trackingEvents, nonLinearsBuilder.build());
    }
}
